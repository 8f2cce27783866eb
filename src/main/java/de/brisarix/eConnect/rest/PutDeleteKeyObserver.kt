/*
 * On a true check result, uploads deleteKey through bikeDataCloudApi on the io scheduler and
 * delivers the reply on the main thread to PutDeleteKeyResultObserver. That observer reports
 * requestPutKeyDone or requestPutKeyFail. Here the listener is non-null, unlike the push-token
 * path, and the request's disposable is kept in RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.DeleteKey

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class PutDeleteKeyObserver(
    private val deleteKey: DeleteKey,
    private val restRequestHelperListener: RestRequestHelperListener
) : DisposableObserver<Boolean>() {
    /**
     * Only a true killswitch answer sends the delete. False, or an error in the check, leaves the
     * listener uncalled.
     */
    override fun onNext(proceed: Boolean) {
        if (proceed) {
            // The stored Disposable is the PutDeleteKeyResultObserver, because subscribeWith
            // returns its argument.
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .putDeleteKey(deleteKey)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutDeleteKeyResultObserver(restRequestHelperListener))
            )
        }
    }

    override fun onError(e: Throwable) {}

    override fun onComplete() {}
}
