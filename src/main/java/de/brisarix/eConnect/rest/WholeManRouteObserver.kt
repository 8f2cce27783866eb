/*
 * Gates a request for one manual route's details on an upstream Boolean. On true, it fetches the
 * details for the given ICCID and route number on the IO scheduler. The result is observed on the
 * main thread by a WholeManRouteResultObserver that also receives the route number, and the
 * subscription is kept in RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class WholeManRouteObserver constructor(
    private val currentICCID: String,
    private val routeNumber: String,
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
                    .getManRoutesDetails(currentICCID, routeNumber)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                        WholeManRouteResultObserver(
                            restRequestHelperListener,
                            routeNumber
                        )
                    )
            )
        }
    }

    override fun onError(e: Throwable) {

    }

    override fun onComplete() {

    }
}
