/*
 * Ends a push-token upload. The listener gets requestPusTokenDone when the stream completes or
 * fails, so the callback alone does not tell success from failure.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

class PutAndroidPushTokenResultObserver(
    private val restRequestHelperListener: RestRequestHelperListener?
) : DisposableObserver<AssetsResult>() {
    /**
     * The callback is tied to completion, not to onNext, so it fires even when the stream ends
     * without an item.
     */
    override fun onComplete() {
        restRequestHelperListener?.requestPusTokenDone()
    }

    override fun onNext(result: AssetsResult) {
        Log.d(RestRequestHelper.TAG, "")
    }

    override fun onError(e: Throwable) {
        Log.d(RestRequestHelper.TAG, e.toString())
        restRequestHelperListener?.requestPusTokenDone()
    }
}
