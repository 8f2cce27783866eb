/*
 * Fetches the routes for one currentICCID and month once a Boolean check returns true. The
 * previous App.manRoutes is cleared first, then getManRoutes runs on the io scheduler and reports
 * on the main thread to RequestManRouteResultObserver, which stores and publishes the routes. The
 * disposable joins RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RequestManRouteObserver(
    private val currentICCID: String,
    private val month: String,
    private val restRequestHelperListener: RestRequestHelperListener
) : DisposableObserver<Boolean>() {
    /**
     * Only a true killswitch answer clears the old routes and fetches those for currentICCID and
     * month.
     */
    override fun onNext(proceed: Boolean) {
        if (proceed) {
            // Clearing first means a failed fetch leaves manRoutes null instead of still holding
            // routes from an earlier request.
            App.get().manRoutes = null

            // subscribeWith returns the result observer, which is the Disposable added to the
            // shared set.
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .getManRoutes(currentICCID, month)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(RequestManRouteResultObserver(restRequestHelperListener))
            )
        }
    }

    override fun onError(e: Throwable) {}

    override fun onComplete() {}

}
