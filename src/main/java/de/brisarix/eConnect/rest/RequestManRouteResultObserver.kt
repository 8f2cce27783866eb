/*
 * Stores fetched routes in App and publishes them on completion.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute

import io.reactivex.observers.DisposableObserver

class RequestManRouteResultObserver(
    private val restRequestHelperListener: RestRequestHelperListener
) : DisposableObserver<ManRoute>() {
    override fun onComplete() {
        // The routes reach the UI only here, once the stream ends, not per item.
        val viewModel = App.get().manRoutesViewModel
        if (viewModel != null) {
            // postValue is the LiveData call that may run off the main thread. If no item arrived,
            // it posts the null left by RequestManRouteObserver; if the view model or its LiveData
            // is null, nothing is posted but the listener is still told.
            viewModel.currentManRoutes?.postValue(App.get()?.manRoutes)
        }

        restRequestHelperListener.requestManRoutesDone()
    }

    override fun onNext(result: ManRoute) {
        Log.d(RestRequestHelper.TAG, "received man routes: $result")
        // Each item overwrites the last, so with several items only the final one is posted on
        // completion.
        App.get().manRoutes = result
    }

    override fun onError(e: Throwable) {
        Log.d(RestRequestHelper.TAG, "received man routes error: ${e.localizedMessage}")
        // On error nothing is posted, and App.manRoutes keeps whatever the request left there,
        // which is null if no item arrived.
        restRequestHelperListener.requestManRoutesFailed()
    }
}
