/*
 * Gates a bike rename on an upstream Boolean. On true, it wraps the name and ICCID in a MyAssets
 * update and sends it through the cloud API's name-change call on the IO scheduler. The result is
 * handed on the main thread to UpdateAssetResultObserver, and the subscription is stored in
 * RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.My_Assets

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class UpdateAssetObserver constructor(
    private val bikeName: String,
    private val iccid: String,
    private val restRequestHelperListener: RestAddBikeListener
) : DisposableObserver<Any>() {

    override fun onNext(o: Any) {
        // A non-Boolean emission throws a ClassCastException.
        onNext(o as Boolean)
    }

    fun onNext(proceed: Boolean) {
        if (proceed) {
            // Only update_Assets is passed: the ICCID fills asset_ID and the new name fills
            // asset_Name.
            val updateMyAssets =
                MyAssets(update_Assets = My_Assets(asset_Name = bikeName, asset_ID = iccid))
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .putBikenameChanged(updateMyAssets)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                        UpdateAssetResultObserver(
                            restRequestHelperListener
                        )
                    )
            )
        }
    }

    override fun onError(e: Throwable) {

    }

    override fun onComplete() {

    }
}
