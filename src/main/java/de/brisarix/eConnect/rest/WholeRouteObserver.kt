/*
 * Gates a full route download on an upstream Boolean. On true, it calls the cloud API's getRoute
 * for the ICCID and route number on the IO scheduler and hands the result on the main thread to
 * WholeRouteResultObserver, storing the subscription in RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class WholeRouteObserver
constructor(
    private val currentICCID: String, private val routeNumber: String,
    private val restRequestHelperListener: RestRequestHelperListener
) : DisposableObserver<Any>() {

    override fun onNext(o: Any) {
        // A non-Boolean emission throws a ClassCastException.
        onNext(o as Boolean)
    }

    fun onNext(proceed: Boolean) {
        if (proceed) {
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .getRoute(currentICCID, routeNumber)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(WholeRouteResultObserver(restRequestHelperListener)))
        }
    }

    override fun onError(e: Throwable) {

    }

    override fun onComplete() {

    }
}
