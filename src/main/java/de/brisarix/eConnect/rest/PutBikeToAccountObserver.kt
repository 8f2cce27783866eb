/*
 * Acts as a gate for adding a bike to the account. When the upstream stream emits true, it sends
 * the given assets to the cloud API's bike-add call on the IO scheduler and delivers the result on
 * the Android main thread to a PutBikeToAccountResultObserver. The subscription is kept in
 * RestRequestHelper.cloudApiConnections with the other cloud API subscriptions.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

internal class PutBikeToAccountObserver constructor(
    private val myAssets: MyAssets,
    private val restRequestHelperListener: RestAddBikeListener
) : DisposableObserver<Any>() {

    override fun onNext(o: Any) {
        // Any emitted value that is not a Boolean throws a ClassCastException here.
        onNext(o as Boolean)
    }

    fun onNext(proceed: Boolean) {
        if (proceed) {
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .putBikeAdd(myAssets)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(
                        PutBikeToAccountResultObserver(
                            restRequestHelperListener
                        )
                    )
            )
        }
    }

    /**
     * Errors and completion of the gating stream are ignored, so the listener hears nothing unless
     * the request itself runs.
     */
    override fun onError(e: Throwable) {

    }

    override fun onComplete() {

    }
}
