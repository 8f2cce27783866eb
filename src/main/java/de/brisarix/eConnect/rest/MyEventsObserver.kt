/*
 * Requests the user's events once a Boolean go-ahead is true. The call to getMyEvents runs on the
 * IO scheduler, its subscription is registered in RestRequestHelper.cloudApiConnections, and
 * MyEventsResultObserver gets the outcome on the main thread and passes it straight to the
 * listener. A false value sends nothing and reports nothing. The man-route and user flows store
 * their results in App, but the events are not stored.
 */
package de.brisarix.eConnect.rest

import android.util.Log
import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * My events request Observer
 */
class MyEventsObserver(private val restRequestHelperListener: RestRequestHelperListener) : DisposableObserver<Any?>() {
    override fun onNext(o: Any) {
        val proceed: Boolean = o as Boolean
        if (proceed) {
            Log.i(RestRequestHelper.TAG, "Send request my events")
            RestRequestHelper.cloudApiConnections.add(App.get().getBikeDataCloudApi().getMyEvents()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyEventsResultObserver(restRequestHelperListener)))
        }
    }

    /**
     * Errors and completion of the go-ahead stream are ignored, so the listener hears nothing
     * unless a true value arrived.
     */
    override fun onError(e: Throwable) {}
    override fun onComplete() {}

    /**
     * My events result Observer
     *
     * @see Observable subscribe(Observer)
     * @see RestRequestHelperListener
     */
    internal class MyEventsResultObserver(private val restRequestHelperListener: RestRequestHelperListener) : DisposableObserver<MyEvents>() {
        override fun onComplete() {}
        /**
         * Each emitted MyEvents is forwarded unchanged; completion adds no further callback.
         */
        override fun onNext(myEvents: MyEvents) {
            Log.i(RestRequestHelper.TAG, "Received request my events")
            restRequestHelperListener.requestMyEventsDone(myEvents)
        }

        override fun onError(e: Throwable) {
            Log.w(RestRequestHelper.TAG, "Request my events failed: " + e.localizedMessage) // log error
            restRequestHelperListener.requestMyEventsFail()
        }

    }

}
