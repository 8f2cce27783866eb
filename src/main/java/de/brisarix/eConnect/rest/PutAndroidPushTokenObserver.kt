/*
 * Waits for a Boolean from an earlier check and, on true, uploads myUser's push token through
 * bikeDataCloudApi, handing the reply to PutAndroidPushTokenResultObserver. The upload is
 * subscribed on the io scheduler and reports on the main thread. Its disposable is added to
 * RestRequestHelper.cloudApiConnections, the same set the other Put and Request observers here add
 * to.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.myuserput.MyUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class PutAndroidPushTokenObserver(
    private val myUser: MyUser,
    private val restRequestHelperListener: RestRequestHelperListener?
) : DisposableObserver<Boolean>() {
    /**
     * Only a true killswitch answer sends the token. On false nothing is sent and the listener is
     * never called.
     */
    override fun onNext(proceed: Boolean) {
        if (proceed) {
            // subscribeWith returns the result observer itself, so that observer is the Disposable
            // stored in the shared set.
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .putAndroidPushToken(myUser)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(PutAndroidPushTokenResultObserver(restRequestHelperListener))
            )
        }
    }

    override fun onError(e: Throwable) {
        // A failed check still calls requestPusTokenDone, so the listener gets the same callback
        // whether the check errors or the upload ends.
        restRequestHelperListener?.requestPusTokenDone()
    }

    override fun onComplete() {}
}
