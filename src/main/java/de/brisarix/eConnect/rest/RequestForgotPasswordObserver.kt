/*
 * On a true check result, sends myUser through bikeDataCloudApi on the io scheduler and delivers
 * the reply on the main thread to RequestForgotPasswordResultObserver. That observer reports
 * through the requestMyUserDone and requestMyUserFail callbacks of a non-null listener. The
 * disposable is kept in RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RequestForgotPasswordObserver(
    private val myUser: MyUser,
    private val listener: RestRequestHelperListener
) : DisposableObserver<Boolean>() {
    /**
     * Only a true killswitch answer sends the request. False, or a check error, never reaches the
     * listener.
     */
    override fun onNext(proceed: Boolean) {
        if (proceed) {
            // The stored Disposable is the result observer returned by subscribeWith.
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .putRegisterNewUser(myUser)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(RequestForgotPasswordResultObserver(listener))
            )
        }
    }

    override fun onError(e: Throwable) {}

    override fun onComplete() {}

}
