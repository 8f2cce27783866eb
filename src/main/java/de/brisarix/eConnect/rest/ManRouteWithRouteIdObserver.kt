/*
 * Fetches one man route for a device ICCID and route id in two stages. The outer observer waits
 * for a Boolean go-ahead; on true it clears the stored man route, starts the cloud call on the IO
 * scheduler and registers its disposable in RestRequestHelper.cloudApiConnections. The inner
 * observer runs on the main thread: it stores each received route in App and, on completion,
 * publishes the stored value to the man-routes view model and tells the listener.
 */
package de.brisarix.eConnect.rest

import android.util.Log
import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * Man route request Observer
 */
class ManRouteWithRouteIdObserver internal constructor(private val currentICCID: String, private val id: String, private val restRequestHelperListener: RestRequestHelperListener) : DisposableObserver<Any?>() {
    override fun onNext(o: Any) {
        val proceed: Boolean = o as Boolean
        if (proceed) {
            // Cleared first so that a call that completes without emitting publishes null, not a
            // route left over from an earlier request.
            App.get().setManRoutes(null)
            RestRequestHelper.cloudApiConnections.add(App.get().getBikeDataCloudApi().getManRoute(currentICCID, id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(ManRouteResultObserver(restRequestHelperListener)))
        }
    }

    override fun onError(e: Throwable) {}
    override fun onComplete() {}

    /**
     * Man routes result Observer
     *
     * @see Observable subscribe(Observer)
     * @see RestRequestHelperListener
     */
    internal class ManRouteResultObserver(private val restRequestHelperListener: RestRequestHelperListener) : DisposableObserver<ManRoute>() {
        override fun onComplete() {
            // postValue hands the value over asynchronously; it reads the route stored in App by
            // onNext, not a value kept in this observer.
            App.get().getManRoutesViewModel().currentManRoutes.postValue(App.get().getManRoutes())
            restRequestHelperListener.requestManRoutesDone()
        }

        override fun onNext(manRoute: ManRoute) {
            Log.d(RestRequestHelper.TAG, "received man routes: $manRoute")
            App.get().setManRoutes(manRoute)
        }

        override fun onError(e: Throwable) {
            Log.d(RestRequestHelper.TAG, "received man routes error: " + e.localizedMessage)
            // On failure the view model is not updated and requestManRoutesDone is not called.
            restRequestHelperListener.requestManRoutesFailed()
        }

    }

}
