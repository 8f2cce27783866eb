/*
 * Maps the update-key reply to callbacks: an item is logged at info level and calls
 * requestPutKeyDone, and an error calls requestPutKeyFail before printing the stack trace.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

class PutUpdateKeyResultObserver(
    private val restRequestHelperListener: RestRequestHelperListener
) : DisposableObserver<AssetsResult>() {
    override fun onNext(result: AssetsResult) {
        Log.i(RestRequestHelper.TAG, "Received putUpdateKey with value: $result")
        restRequestHelperListener.requestPutKeyDone()
    }

    override fun onError(e: Throwable) {
        restRequestHelperListener.requestPutKeyFail()
        e.printStackTrace()
    }

    /**
     * Completion is ignored, so an empty reply that only completes leaves the listener uncalled.
     */
    override fun onComplete() {}
}
