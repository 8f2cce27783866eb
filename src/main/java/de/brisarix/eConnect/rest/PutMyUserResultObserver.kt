/*
 * Reports the user upload. requestMyUserDone fires on completion, after any item, and
 * requestMyUserFail fires on error after the exception text is logged. Either callback is skipped
 * when the listener is null.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

class PutMyUserResultObserver(
    private val restRequestHelperListener: RestRequestHelperListener?
) : DisposableObserver<AssetsResult>() {
    override fun onComplete() {
        Log.d(RestRequestHelper.TAG, "")
        restRequestHelperListener?.requestMyUserDone()
    }

    /**
     * Items are only logged; the done callback waits for onComplete, so it still fires if no item
     * arrives.
     */
    override fun onNext(value: AssetsResult) {
        Log.d(RestRequestHelper.TAG, "")
    }

    override fun onError(e: Throwable) {
        Log.d(RestRequestHelper.TAG, e.toString())
        restRequestHelperListener?.requestMyUserFail()
    }
}
