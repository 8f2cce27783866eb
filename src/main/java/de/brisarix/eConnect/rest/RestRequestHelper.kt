/*
 * Sends requests to the bike data cloud API from static helpers that all share one subscription
 * container. Each helper subscribes to the killswitch evaluation on the IO scheduler and gets its
 * Boolean on the Android main thread. That Boolean goes either to an inline observer
 * (addAssetInfo, putAddKey, postManRoute) or to a named observer class built from the call's
 * arguments. The inline observers start the cloud call on true and report its outcome to a
 * caller-supplied listener. Every outer and nested subscription is added to cloudApiConnections,
 * so stopPendingRequests cancels all of them at once and then installs a fresh container for later
 * calls.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.AddKey
import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult
import de.quavobex.android.connectedbike.bikedatacloud.models.DeleteKey
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyoemAsset
import de.quavobex.android.connectedbike.bikedatacloud.models.UpdateKey
import de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.MyUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RestRequestHelper {
    /**
     * Every request first evaluates the killswitch and only calls the cloud API when it allows it.
     */
    companion object {
        /**
         * Declared var because stopPendingRequests replaces it. Nested subscriptions read this
         * field when their onNext runs, so they join whichever container is current at that
         * moment.
         */
        internal var cloudApiConnections = CompositeDisposable()
        /**
         * The fully qualified class name, used as the log tag by every helper here.
         */
        internal val TAG = RestRequestHelper::class.java.name
        /**
         * The outcome goes to restMyoemAsset through addAssetsInfoDone or addAssetsInfoFail. If
         * the killswitch yields false or errors, neither of them is called.
         */
        fun addAssetInfo(myoemAsset: MyoemAsset, restMyoemAsset: RestAddAssetsInfo) {

            Log.d(TAG, "Send addAssetInfo")
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                // Completion of the killswitch stream needs no action, because the
                                // nested request has its own subscription.
                                override fun onComplete() {

                                }

                                // A false value sends nothing and tells no one, so the caller must
                                // not wait for a callback in that case.
                                override fun onNext(proceed: Boolean) {
                                    if (proceed) {
                                        // The nested subscription is added to the same container,
                                        // so stopPendingRequests cancels the API call too.
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putAddAssetsInfo(myoemAsset)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {

                                                        Log.i(TAG, "Received addAssetInfo with value: " + value)

                                                        // Runs once for each AssetsResult emitted. If the
                                                        // stream completes without a value, neither done nor
                                                        // fail is reported.
                                                        restMyoemAsset.addAssetsInfoDone()
                                                    }

                                                    // The failure callback runs before the stack trace
                                                    // is printed, so the listener hears of the error
                                                    // even if logging throws.
                                                    override fun onError(e: Throwable) {
                                                        restMyoemAsset.addAssetsInfoFail()
                                                        e.printStackTrace()
                                                    }

                                                })
                                        )
                                    }
                                }

                                // An error from the killswitch itself is swallowed, and
                                // restMyoemAsset is never told.
                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * The killswitch Boolean is handed to PutDeleteKeyObserver, which holds the key and
         * listener. What follows a true or false value is decided in that class, not here.
         */
        fun putDeleteKey(deleteKey: DeleteKey, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutDeleteKeyObserver(deleteKey, restRequestHelperListener)))
        }

        /**
         * Same shape as putDeleteKey, with the follow-up in PutUpdateKeyObserver.
         */
        fun putUpdateKey(updateKey: UpdateKey, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutUpdateKeyObserver(updateKey, restRequestHelperListener)))
        }

        /**
         * Built the same way as addAssetInfo, but the outcome goes to the requestPutKey callbacks
         * of a RestRequestHelperListener.
         */
        fun putAddKey(addKey: AddKey, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {
                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean) {
                                    if (proceed) {
                                        // putAddKey on the cloud API answers with the same
                                        // AssetsResult type as putAddAssetsInfo.
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.putAddKey(addKey)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<AssetsResult>() {
                                                    override fun onComplete() {

                                                    }

                                                    override fun onNext(value: AssetsResult) {
                                                        Log.i(TAG, "Received putAddKey with value: " + value)
                                                        // Called for each emitted result, after the value
                                                        // has been logged.
                                                        restRequestHelperListener.requestPutKeyDone()
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        restRequestHelperListener.requestPutKeyFail()
                                                        e.printStackTrace()
                                                    }

                                                })
                                        )
                                    }
                                }

                                // A killswitch error is dropped here, so neither requestPutKeyDone
                                // nor requestPutKeyFail fires.
                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * The listener may be null, and then the call runs with no one told of its outcome.
         */
        fun putMyEvents(myEvents: MyEvents, restRequestHelperListener: RestRequestHelperListener?) {
            // The nullable listener is passed on unchanged to PutMyEventsObserver.
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutMyEventsObserver(myEvents, restRequestHelperListener)))
        }

        /**
         * This takes the MyUser from the myuserput package. putMyUser takes the one from
         * bikedatacloud.models instead. The listener defaults to null.
         */
        fun putAndroidPushToken(myUser: MyUser, restRequestHelperListener: RestRequestHelperListener? = null) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutAndroidPushTokenObserver(myUser, restRequestHelperListener)))
        }

        /**
         * The MyUser type is written in full because the name MyUser is already imported from the
         * myuserput package.
         */
        fun putMyUser(myUser: de.quavobex.android.connectedbike.bikedatacloud.models.MyUser, restRequestHelperListener: RestRequestHelperListener?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutMyUserObserver(myUser, restRequestHelperListener)))
        }

        /**
         * Takes no payload, only a listener that may be null.
         */
        fun requestMyUser(restRequestHelperListener: RestRequestHelperListener?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyUserObserver(restRequestHelperListener)))
        }

        /**
         * Unlike requestMyUser, this one requires a non-null listener.
         */
        fun requestMyEvents(restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyEventsObserver(restRequestHelperListener)))
        }

        /**
         * Takes the bikedatacloud.models MyUser, like putMyUser, but its listener is not nullable.
         */
        fun requestForgotPassword(myUser: de.quavobex.android.connectedbike.bikedatacloud.models.MyUser, restRequestHelperListener: RestRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(RequestForgotPasswordObserver(myUser, restRequestHelperListener)))
        }

        /**
         * The observer takes bikeName before iccid, the reverse of this method's parameter order,
         * so keep that order when editing. Results go to a RestAddBikeListener instead of a
         * RestRequestHelperListener.
         */
        fun updateAsset(iccid: String, bikeName: String, restRequestHelperListener: RestAddBikeListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(UpdateAssetObserver(bikeName, iccid, restRequestHelperListener)))
        }

        /**
         * Each nullable argument is forced with !!. A null throws NullPointerException in the
         * caller before any subscription is made or added.
         */
        fun requestMyFreeRoutes(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, startDate: String?, stopDate: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyFreeRoutesObserver(currentICCID!!, startDate!!, stopDate!!, restRequestHelperListener)))
        }

        /**
         * Same !! rule: a null iccid or route number throws at once and sends nothing.
         */
        fun requestWholeRoute(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, routeNumber: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(WholeRouteObserver(currentICCID!!, routeNumber!!, restRequestHelperListener)))
        }

        /**
         * Without status this fetches the info for iccid. A given status is sent as the bike's
         * set_lock, for example requestMyInfo(l, iccid, 1).
         */
        fun requestMyInfo(restRequestHelperListener: RestRequestHelperListener?, iccid: String?, status: Int? = null) {
            // Unlike the route calls, iccid is passed on without a null check. The observer's
            // argument order is listener, status, iccid.
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyInfoObserver(restRequestHelperListener, status, iccid)))
        }

        /**
         * The outcome is reported through a RestAddBikeListener.
         */
        fun requestPutBikeToAccount(myAssets: MyAssets, restRequestHelperListener: RestAddBikeListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutBikeToAccountObserver(myAssets, restRequestHelperListener)))
        }

        /**
         * Registration has its own listener type, RestRegisterRequestHelperListener.
         */
        fun registerUser(regUserData: de.quavobex.android.connectedbike.bikedatacloud.models.MyUser, restRegisterRequestHelperListener: RestRegisterRequestHelperListener) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(RegisterUserObserver(regUserData, restRegisterRequestHelperListener)))
        }

        /**
         * currentICCID is passed straight to the API call, even when it is null, unlike the route
         * request helpers that force it with !!.
         */
        fun postManRoute(manRoute: ManRoute, currentICCID: String?, restManRoute: RestPostManRoute) {
            // Logs the whole ManRoute through its string form before the killswitch is checked.
            Log.d(TAG, "Send postManRoute with $manRoute")
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                            object : DisposableObserver<Boolean>() {

                                override fun onComplete() {

                                }

                                override fun onNext(proceed: Boolean) {
                                    if (proceed) {
                                        // The iccid goes first and the body second in the API
                                        // call.
                                        cloudApiConnections.add(App.get().bikeDataCloudApi.postManRoute(currentICCID, manRoute)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribeWith(object : DisposableObserver<ManRoute>() {
                                                    override fun onComplete() {
                                                        // Completion is only logged, since the outcome is
                                                        // reported in onNext or onError.
                                                        Log.d(TAG, "Complete postManRoute")
                                                    }

                                                    override fun onNext(value: ManRoute) {

                                                        Log.i(TAG, "postManRoute result: " + value)

                                                        // The branch order matters. A response that carries
                                                        // man_routes is treated as a start even if its
                                                        // status is also "OK". For example, a man_routes map
                                                        // with keys a and b reports a, the first in the
                                                        // map's iteration order.
                                                        when {
                                                            value.man_routes != null -> {


                                                                // An empty man_routes map makes first() throw,
                                                                // because the null check above does not test for
                                                                // emptiness.
                                                                restManRoute.restManRouteStartFinished(value.man_routes?.keys?.first()!!)
                                                            }
                                                            // The match is exact and case-sensitive, so a status
                                                            // of "ok" or a missing status falls through to
                                                            // restManRouteFailed.
                                                            value.status.equals("OK") -> {

                                                                restManRoute.restManRouteStopFinished()
                                                            }
                                                            else -> {
                                                                restManRoute.restManRouteFailed()
                                                            }
                                                        }
                                                    }

                                                    override fun onError(e: Throwable) {
                                                        // The message is appended with no separator after
                                                        // the method name.
                                                        Log.w(TAG, "postManRoute" + e.message)
                                                        restManRoute.restManRouteFailed()

                                                    }

                                                })
                                        )
                                    }
                                }

                                // A killswitch error is dropped, and restManRoute gets none of its
                                // callbacks.
                                override fun onError(e: Throwable) {

                                }

                            }
                    )
            )
        }

        /**
         * Both the iccid and the month are forced with !!, so a null throws before anything is
         * subscribed.
         */
        fun requestManRoute(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, month: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(RequestManRouteObserver(currentICCID!!, month!!, restRequestHelperListener)))
        }

        /**
         * Same shape as requestWholeRoute, with the follow-up in WholeManRouteObserver.
         */
        fun requestWholeManRoute(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, routeNumber: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(WholeManRouteObserver(currentICCID!!, routeNumber!!, restRequestHelperListener)))
        }

        /**
         * A null iccid or id throws NullPointerException in the caller.
         */
        fun requestManRouteWithRouteId(restRequestHelperListener: RestRequestHelperListener, currentICCID: String?, id: String?) {
            cloudApiConnections.add(App.get().killswitch.evalKillswitch()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(ManRouteWithRouteIdObserver(currentICCID!!, id!!, restRequestHelperListener)))
        }

        /**
         * Listeners of the cancelled requests receive no further callbacks.
         */
        fun stopPendingRequests() {
            // Disposes every tracked subscription, the killswitch checks and the nested API calls
            // alike.
            cloudApiConnections.clear()
            // After this, RxJava disposes at once anything added to this container, which is why
            // the next line installs a new one.
            cloudApiConnections.dispose()
            // Without this replacement, every later request would be cancelled the moment it was
            // added.
            cloudApiConnections = CompositeDisposable()
        }
    }
}
