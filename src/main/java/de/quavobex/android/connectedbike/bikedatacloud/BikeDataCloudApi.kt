/*
 * Wraps a bike-data REST service as RxJava Observables over one Jersey client that uses HTTP basic
 * authentication. Credentials passed in at construction are encrypted into private shared
 * preferences, then read back lazily and decrypted to build the auth filter. A later instance
 * created without Auth therefore reuses the last stored login. Each endpoint method builds a URL
 * with getUrlBuilder, which puts the API key first in the query, and passes it to one of three
 * generic helpers. These helpers send the request, require status 200 and parse the JSON body with
 * Gson into the requested type; shutdown stops the client's executor.
 */
package de.quavobex.android.connectedbike.bikedatacloud

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.GsonBuilder
import com.sun.jersey.api.client.Client
import com.sun.jersey.api.client.ClientResponse
import com.sun.jersey.api.client.filter.HTTPBasicAuthFilter

import de.quavobex.android.connectedbike.bikedatacloud.exceptions.HttpStatusException
import de.quavobex.android.connectedbike.bikedatacloud.models.AddKey
import de.quavobex.android.connectedbike.bikedatacloud.models.AppAdjust
import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult
import de.quavobex.android.connectedbike.bikedatacloud.models.DeleteKey
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.MyoemAsset
import de.quavobex.android.connectedbike.bikedatacloud.models.Routes
import de.quavobex.android.connectedbike.bikedatacloud.models.UpdateKey
import de.quavobex.android.connectedbike.bikedatacloud.utils.KeystoreCryptoUtil

import io.reactivex.Observable

import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

class BikeDataCloudApi(
    val apiAuthKey: String,
    val auth: Auth? = null,
    val context: Context) {

    /**
     * Preference keys under which the encrypted user name and password are stored; both the init
     * block and the lazy readers use them.
     */
    private val SHARED_PREF_KEY_LAST_USER = "PREF_USERNAME"
    private val SHARED_PREF_KEY_LAST_PW = "PREF_PASSWORD"

    /**
     * Created on first use; it encrypts credentials in init and decrypts them when user or
     * password is first read.
     */
    private val cryptoUtil: KeystoreCryptoUtil by lazy {
        KeystoreCryptoUtil(context)
    }

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences("CONNECTED_BIKE_PREFS", Context.MODE_PRIVATE)
    }

    /**
     * Lazily decrypted from preferences, and a missing entry yields an empty string. The first
     * read happens in init after any new credentials were written, and apply() updates the
     * in-memory preferences at once, so the filter sees the fresh values.
     */
    private val user: String by lazy {
        prefs.getString(SHARED_PREF_KEY_LAST_USER, null)?.let{
            cryptoUtil.decrypt(it)
        } ?: ""
    }

    /**
     * Same lookup as user but public; once computed it keeps its value, so later preference writes
     * or resetPrefs do not change it for this instance.
     */
    val password: String by lazy {
        prefs.getString(SHARED_PREF_KEY_LAST_PW, null)?.let{
            cryptoUtil.decrypt(it)
        } ?: ""
    }

    private enum class METHOD{
        PUT,
        POST,
        GET,
        DELETE
    }

    /**
     * A single client is shared by every request, so the basic-auth filter and timeouts set in
     * init apply to all calls.
     */
    val client: Client = Client.create()

    init {
        // Credentials are stored only when both are non-empty; otherwise the previously saved
        // login, if any, is used. If encryption or storing throws, the exception is printed and
        // construction continues with whatever was stored before.
        if(auth != null && auth.user.isNotEmpty() && auth.password.isNotEmpty()){
            try {
                prefs.edit().putString(SHARED_PREF_KEY_LAST_USER, cryptoUtil.encrypt(auth.user)).apply()
                prefs.edit().putString(SHARED_PREF_KEY_LAST_PW, cryptoUtil.encrypt(auth.password)).apply()
            }catch (e: Exception){
                println(e)
            }
        }

        // Reading user and password here triggers their lazy decryption; this must stay after the
        // writes above or the filter would get the old login.
        client.addFilter(
            HTTPBasicAuthFilter(
                user,
                password
            )
        )
        // Zero disables the connect and read timeouts in Jersey, so a blocking request can wait
        // without limit unless the Observable itself times out.
        client.setConnectTimeout(0)
        client.setReadTimeout(0)

    }

    /**
     * True only when both stored values decrypted to non-empty strings, meaning a login was saved
     * by this or an earlier instance.
     */
    val lastUserAvailable: Boolean
        get() {
            return this.password.isNotEmpty() && this.user.isNotEmpty()
        }


    /**
     * Removes every entry in the preferences file, including the stored login; values already
     * loaded into user, password and the auth filter of this instance stay in effect.
     */
    fun resetPrefs(){
        prefs.edit().clear().apply()
    }

    fun getMyUser(

    ): Observable<MyUser> {
        return getGETObservable(
            url = getUrlBuilder("myuser"),
            type = MyUser::class.java
        )
    }

    fun putBikeAdd(
        myAssets: MyAssets
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("add_assets"),
            body = myAssets,
            type = AssetsResult::class.java
        )
    }

    /**
     * Sends exactly the same request as putBikeAdd: same endpoint, body type and result type.
     */
    fun putBikenameChanged(
        myAssets: MyAssets
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("add_assets"),
            body = myAssets,
            type = AssetsResult::class.java
        )
    }

    fun putMyUser(
        myUser: MyUser
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("myuser"),
            body = myUser,
            type = AssetsResult::class.java
        )
    }

    /**
     * Takes the MyUser model from the myuserput package and sends it to the same myuser endpoint
     * as putMyUser.
     */
    fun putAndroidPushToken(
        myUser: de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.MyUser
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("myuser"),
            body = myUser,
            type = AssetsResult::class.java
        )
    }

    fun putRegisterNewUser(
        userInfo: MyUser
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("register_new_user"),
            body = userInfo,
            type = AssetsResult::class.java
        )
    }

    fun putAddAssetsInfo(
        myoemAsset: MyoemAsset
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("add_assets_info"),
            body = myoemAsset,
            type = AssetsResult::class.java
        )
    }

    /**
     * The extra parameter is appended with & because getUrlBuilder already opens the query with
     * apikey; iccid 123 and status 1 give <base>myinfo/123?apikey=<key>&set_lock=1.
     */
    fun getMyInfoSetLock(
        iccid: String?,
        status: Int?
    ): Observable<MyInfo> {
        return getGETObservable(
            url = getUrlBuilder("myinfo/${iccid}")+"&set_lock=$status",
            type = MyInfo::class.java
        )
    }


    fun getMyInfo(
        iccid: String?
    ): Observable<MyInfo> {
        // A null iccid drops the path segment, so the request goes to myinfo alone.
        return getGETObservable(
            url = iccid?.let{
                getUrlBuilder("myinfo/${iccid}")
            } ?: getUrlBuilder("myinfo"),
            type = MyInfo::class.java
        )
    }

    fun getMyRoutes(
        bikeIccid: String
    ): Observable<Routes> {
        return getGETObservable(
            url = getUrlBuilder("myroutes/${bikeIccid}"),
            type = Routes::class.java
        )
    }

    fun getMyEvents(
    ): Observable<MyEvents> {
        return getGETObservable(
            url = getUrlBuilder("myevents"),
            type = MyEvents::class.java
        )
    }

    fun getRoute(
        currentICCID: String?,
        routeNumber: String?
    ): Observable<Routes> {
        return getGETObservable(
            url = getUrlBuilder("myroutes/${currentICCID}")+"&detail_for=$routeNumber",
            type = Routes::class.java
        )
    }

    fun getMyFreeRoutes(
        currentICCID: String?,
        startdate: String?,
        stopdate: String?
    ): Observable<MyFreeRoutes> {
        // details is sent as a flag parameter with no value after the two date parameters.
        return getGETObservable(
            url = getUrlBuilder("myfreeroutes/${currentICCID}")+"&startdate=$startdate&stopdate=$stopdate&details",
            type = MyFreeRoutes::class.java
        )
    }

    fun getManRoutesDetails(
        currentICCID: String?,
        routeId: String?
    ): Observable<ManRoute> {
        return getGETObservable(
            url = getUrlBuilder("mymanroutes/${currentICCID}")+"&id=$routeId&details",
            type = ManRoute::class.java
        )
    }

    fun getManRoute(
        currentICCID: String?,
        id: String?
    ): Observable<ManRoute> {
        return getGETObservable(
            url = getUrlBuilder("mymanroutes/${currentICCID}")+"&id=$id",
            type = ManRoute::class.java
        )
    }

    fun getManRoutes(
        currentICCID: String?,
        month: String?
    ): Observable<ManRoute> {
        // Without a month, the for_month parameter is left out entirely.
        return month?.let {
            getGETObservable<ManRoute>(
                url = getUrlBuilder("mymanroutes/${currentICCID}")+"&for_month=${month}",
                type = ManRoute::class.java
            )
        } ?: getGETObservable(
            url = getUrlBuilder("mymanroutes/${currentICCID}"),
            type = ManRoute::class.java
        )
    }

    fun postManRoute(
        currentICCID: String?,
        manRoute: ManRoute
    ): Observable<ManRoute> {
        return getPOSTObservable(
            url = getUrlBuilder("mymanroutes/${currentICCID}"),
            body = manRoute,
            type = ManRoute::class.java
        )
    }

    /**
     * Gson parses the response body directly as an integer.
     */
    fun putMyInfo(
        myInfo: MyInfo
    ): Observable<Int> {
        return getPUTObservable(
            url = getUrlBuilder("myinfo"),
            body = myInfo,
            type = Int::class.java
        )
    }

    fun putMyEvents(
        events: MyEvents
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("myevents"),
            body = events,
            type = AssetsResult::class.java
        )
    }

    fun putAddKey(
        addKey: AddKey
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("add_key"),
            body = addKey,
            type = AssetsResult::class.java
        )
    }

    /**
     * Delete and update use the same add_key endpoint as putAddKey; only the body type differs.
     */
    fun putDeleteKey(
        deleteKey: DeleteKey
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("add_key"),
            body = deleteKey,
            type = AssetsResult::class.java
        )
    }

    fun putUpdateKey(
        updateKey: UpdateKey
    ): Observable<AssetsResult> {
        return getPUTObservable(
            url = getUrlBuilder("add_key"),
            body = updateKey,
            type = AssetsResult::class.java
        )
    }

    fun getAppAdjust(): Observable<AppAdjust>{
        return getGETObservable(
            url = getUrlBuilder("app_adjust"),
            type = AppAdjust::class.java
        )
    }

    /**
     *
     * UTILS
     *
     */

    fun <R> getPUTObservable(
        url: String,
        body: Any,
        type: Type
    ): Observable<R> {
        // Runs the request synchronously on the subscribing thread, sending the Gson serialization
        // of body as the PUT entity. A non-200 status closes the response and fails the stream,
        // while a null parse result completes it without an item. The 60-second timeout errors the
        // stream if no item arrives in time.
        return Observable
            .create<R> { emitter ->
                try {
                    val json = GsonBuilder().create().toJson(body)
                    val response = client.resource(url)
                        .accept("application/json")
                        .put(ClientResponse::class.java, json)

                    // Closing the unread response releases its connection before the failure
                    // reaches the catch below.
                    if(response.status != 200) {
                        response.close()
                        throw RuntimeException("PUT request failed")
                    }

                    response.getEntity(String::class.java)?.let {
                        try {
                            GsonBuilder().create().fromJson<R>(it, type)
                        } catch (e: Exception){
                            // After onError the emitter reports itself disposed, so when the
                            // rethrown exception reaches the outer catch the error is not
                            // signalled twice.
                            if(!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                            throw RuntimeException(e)
                        }?.let{
                            emitter.onNext(it)
                            emitter.onComplete()
                        }?: run {
                            emitter.onComplete()
                            return@create
                        }
                    }
                } catch (e : Exception){
                    if(!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
            .timeout(60, TimeUnit.SECONDS)
    }

    fun <R> getPOSTObservable(
        url: String,
        body: Any,
        type: Type
    ): Observable<R> {
        // Follows the same flow as getPUTObservable, but sends the serialized body with POST.
        return Observable
            .create<R> { emitter ->

                try {
                    val json = GsonBuilder().create().toJson(body)

                    val response = client.resource(url)
                        .accept("application/json")
                        .post(ClientResponse::class.java, json)

                    if(response.status != 200) {
                        response.close()
                        throw RuntimeException("POST request failed")
                    }

                    response.getEntity(String::class.java)?.let {
                        try {
                            GsonBuilder().create().fromJson<R>(it, type)
                        } catch (e: Exception){
                            if(!emitter.isDisposed) {
                                emitter.onError(e)
                            }
                            throw RuntimeException(e)
                        }?.let{
                            emitter.onNext(it)
                            emitter.onComplete()
                        }?: run {
                            emitter.onComplete()
                            return@create
                        }
                    }

                } catch (e : Exception){
                    if(!emitter.isDisposed) {
                        emitter.onError(e)
                    }
                }
            }
    }

    fun <T> getGETObservable(
        url: String,
        type: Type
    ): Observable<T> {
        // Delegates the request to getStringFromUrl and parses the body it passes on. The labelled
        // returns only leave the callback; each outcome is onError, onNext followed by onComplete,
        // or onComplete alone when the parse result is null.
        return Observable
            .create<T> { emitter ->

                getStringFromUrl(url, {
                    if(!emitter.isDisposed) {
                        emitter.onError(it)
                    }
                }, { string ->

                    try {
                        GsonBuilder().create().fromJson<T>(string, type)
                    } catch (e: Exception){
                        if(!emitter.isDisposed) {
                            emitter.onError(e)
                        }
                        return@getStringFromUrl
                    }?.let{
                        emitter.onNext(it)
                        emitter.onComplete()
                    }?: run {
                        emitter.onComplete()
                        return@getStringFromUrl
                    }
                })
            }
    }

    /**
     * Blocking GET that hands a status-200 body to onResult and passes any other status or thrown
     * exception to onError.
     */
    private fun getStringFromUrl(
        url: String,
        onError: (e: Exception) -> Unit,
        onResult: (string: String) -> Unit
    ){
        try {
            val response = client.resource(url)
                .accept("application/json")
                .get(ClientResponse::class.java)

            if (response.status == 200) {
                response.getEntity(String::class.java)?.let {
                    onResult(it)
                }
            } else {
                Log.e("BikeDataCloud", "################################################ error: ${response.status}")
                response.close()
                // The status code travels in an HttpStatusException with an empty message, so
                // callers can tell HTTP failures apart from network exceptions.
                onError.invoke(HttpStatusException("", response.status))
            }

        }catch (e: Exception){
            // Catches connection errors and also anything thrown from inside onResult.
            onError.invoke(e)
        }

    }

    /**
     * returns full url consisting of path received as parameter, the host and port (the system
     * property "bikedatacloud.url" or the hard coded default) and the api key url param
     */
    private fun getUrlBuilder(
        encodedPathSegment: String
    ): String {
        // The base comes from the system property bikedatacloud.url or the default and must end
        // with a slash, since the segment is appended directly. The result always carries apikey
        // as the first query parameter.
        return System.getProperty("bikedatacloud.url", "https://bikedata.example:443/")+encodedPathSegment+"?apikey="+apiAuthKey
    }

    /**
     * finish the client
     */
    fun shutdown(){
        // shutdownNow interrupts running tasks on the client's executor and accepts no new ones,
        // so call it only when this instance is no longer used.
        client.executorService.shutdownNow()
    }
}
