/*
 * Reports a putMyEvents reply. Each item is logged and calls requestMyEventsPutDone, and an error
 * calls requestMyEventsPutFail, then prints the trace. A null listener skips only the callbacks,
 * not the logging.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

class PutMyEventsResultObserver(
    private val restRequestHelperListener: RestRequestHelperListener?
) : DisposableObserver<AssetsResult>() {
    override fun onNext(result: AssetsResult) {
        Log.i(RestRequestHelper.TAG, "Received putMyEvents with value: $result")
        restRequestHelperListener?.requestMyEventsPutDone()
    }

    override fun onError(e: Throwable) {
        restRequestHelperListener?.requestMyEventsPutFail()
        e.printStackTrace()
    }

    /**
     * Nothing happens on completion, so a reply that completes without an item reaches neither
     * listener callback.
     */
    override fun onComplete() {}
}
