/*
 * Reports the forgot-password reply with the same callbacks as the user upload: requestMyUserDone
 * on completion, and requestMyUserFail on error after the exception text is logged.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

class RequestForgotPasswordResultObserver(
    private val listener: RestRequestHelperListener
) : DisposableObserver<AssetsResult>() {
    override fun onComplete() {
        Log.d(RestRequestHelper.TAG, "")
        listener.requestMyUserDone()
    }

    /**
     * Items are only logged; success is signalled by completion alone.
     */
    override fun onNext(result: AssetsResult) {
        Log.d(RestRequestHelper.TAG, "")
    }

    override fun onError(e: Throwable) {
        Log.d(RestRequestHelper.TAG, e.toString())
        listener.requestMyUserFail()
    }

}
