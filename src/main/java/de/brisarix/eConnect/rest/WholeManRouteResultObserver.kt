/*
 * Merges a fetched manual route into the app-wide cache and publishes the cache on completion. The
 * cache is posted to the manRoutes view model's LiveData, then the listener is told the request is
 * done; errors reach only the listener's failure callback.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute

import io.reactivex.observers.DisposableObserver

internal class WholeManRouteResultObserver(
    private val restRequestHelperListener: RestRequestHelperListener,
    private val routeNumber: String?
) : DisposableObserver<ManRoute>() {

    override fun onNext(value: ManRoute) {
        Log.d(RestRequestHelper.TAG, "received man routes: $value")
        // With an existing cache, only the route_Detail_Info of the entry keyed by routeNumber is
        // replaced; without one, the whole response becomes the cache.
        if (App.get().manRoutes != null) {
            // Copy the received detail info into the already cached route
            App.get().manRoutes?.man_routes?.get(routeNumber!!)?.apply {
                // If the cache or the response has no entry for routeNumber, the block is skipped
                // or the detail becomes null. A null routeNumber throws here.
                this.route_Detail_Info = value.man_routes?.get(routeNumber!!)?.route_Detail_Info
            }
        } else {
            App.get().manRoutes = value
        }
    }

    override fun onError(e: Throwable) {
        Log.d(RestRequestHelper.TAG, "received man routes error: " + e.localizedMessage)
        restRequestHelperListener.requestManRoutesFailed()
    }

    override fun onComplete() {
        App.get().manRoutesViewModel.currentManRoutes.postValue(App.get().manRoutes)
        restRequestHelperListener.requestManRoutesDone()
    }
}
