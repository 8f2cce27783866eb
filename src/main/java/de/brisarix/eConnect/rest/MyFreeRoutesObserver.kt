/*
 * Requests the free routes of one device ICCID between a start date and a stop date once a Boolean
 * go-ahead is true. The request runs on the IO scheduler with both dates URL-encoded and is
 * registered in RestRequestHelper.cloudApiConnections. MyFreeRoutesResultObserver receives it on
 * the main thread and hands the result, or a failure, to the listener without storing anything.
 */
package de.brisarix.eConnect.rest

import android.util.Log
import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.net.URLEncoder

/**
 * My Free Routes request Observer
 */
class MyFreeRoutesObserver(private val currentICCID: String, private val startDate: String, private val stopDate: String, private val restRequestHelperListener: RestRequestHelperListener) : DisposableObserver<Any?>() {
    override fun onNext(o: Any) {
        val proceed: Boolean = o as Boolean
        if (proceed) {
            // The dates are percent-encoded as UTF-8 before being passed on, so ':' becomes %3A,
            // '+' becomes %2B and a space becomes '+'.
            RestRequestHelper.cloudApiConnections.add(App.get().getBikeDataCloudApi().getMyFreeRoutes(currentICCID, URLEncoder.encode(startDate, "UTF-8"), URLEncoder.encode(stopDate, "UTF-8"))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyFreeRoutesResultObserver(restRequestHelperListener)))
        }
    }

    override fun onError(e: Throwable) {}
    override fun onComplete() {}

    /**
     * My free Routes result Observer
     *
     * @see Observable subscribe(Observer)
     * @see RestRequestHelperListener
     */
    internal class MyFreeRoutesResultObserver(private val restRequestHelperListener: RestRequestHelperListener) : DisposableObserver<MyFreeRoutes>() {
        override fun onComplete() {}
        override fun onNext(myFreeRoutes: MyFreeRoutes) {
            Log.i(RestRequestHelper.TAG, "Received request my routes")
            restRequestHelperListener.requestMyFreeRoutesDone(myFreeRoutes)
        }

        /**
         * Any error, whatever its type, ends in requestMyFreeRoutesFail, and no retry is made.
         */
        override fun onError(e: Throwable) {
            Log.e(RestRequestHelper.TAG, "Error: " + e.localizedMessage)
            restRequestHelperListener.requestMyFreeRoutesFail()
        }

    }

}
