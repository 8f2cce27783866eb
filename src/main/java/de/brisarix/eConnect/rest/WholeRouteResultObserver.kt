/*
 * Stores a fetched Routes response as App.get().routes, replacing any earlier value, and tells the
 * listener the request succeeded. An error is logged and reported as a failure. Completion does
 * nothing, so success is signalled once for each emitted value.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.Routes

import io.reactivex.observers.DisposableObserver

internal class WholeRouteResultObserver constructor(private val restRequestHelperListener: RestRequestHelperListener) :
    DisposableObserver<Routes>() {

    override fun onNext(value: Routes) {
        Log.i(RestRequestHelper.TAG, "Received request my routes")
        App.get().routes = value
        restRequestHelperListener.requestRoutesDone()
    }

    override fun onError(e: Throwable) {
        Log.e(RestRequestHelper.TAG, "Error: ${e.localizedMessage}")
        restRequestHelperListener.requestRoutesFailed()
    }

    override fun onComplete() {

    }
}
