/*
 * Turns the reply to adding a bike to the account into one of two listener callbacks; it does not
 * subscribe or schedule anything itself.
 */
package de.brisarix.eConnect.rest

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult
import io.reactivex.observers.DisposableObserver

/**
 * Put bike to account result Observer
 */
class PutBikeToAccountResultObserver internal constructor(private val restRequestHelperListener: RestAddBikeListener) : DisposableObserver<AssetsResult>() {
    override fun onComplete() {}
    override fun onNext(result: AssetsResult) {
        // Either of the two success statuses reports done with the ICCID from the reply; any other
        // status, like an error, reports failure.
        if (AssetsResult.ASSET_ADD_OK == result.status || AssetsResult.OK == result.status) {
            restRequestHelperListener.requestPutBikeDone(result.ICCID)
        } else {
            restRequestHelperListener.requestPutBikeFailed()
        }
    }

    override fun onError(e: Throwable) {
        restRequestHelperListener.requestPutBikeFailed()
    }

}
