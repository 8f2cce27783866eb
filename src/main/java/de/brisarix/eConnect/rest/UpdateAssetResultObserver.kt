/*
 * Turns the response of a bike add or rename into a listener callback. Either ASSET_ADD_OK or OK
 * status reports success with the returned ICCID; any other status, or a stream error, reports
 * failure.
 */
package de.brisarix.eConnect.rest

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

internal class UpdateAssetResultObserver
constructor(private val restRequestHelperListener: RestAddBikeListener) :
    DisposableObserver<AssetsResult>() {

    override fun onNext(value: AssetsResult) {
        if (AssetsResult.ASSET_ADD_OK == value.status
            || AssetsResult.OK == value.status
        ) {
            restRequestHelperListener.requestPutBikeDone(value.ICCID)
        } else {
            restRequestHelperListener.requestPutBikeFailed()
        }
    }

    override fun onError(e: Throwable) {
        restRequestHelperListener.requestPutBikeFailed()
    }

    override fun onComplete() {

    }
}
