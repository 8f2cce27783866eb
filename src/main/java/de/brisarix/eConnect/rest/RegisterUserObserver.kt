/*
 * Gates registration of a new user on a Boolean check. On true it sends regUserData through
 * putRegisterNewUser on the io scheduler, observes on the main thread and hands the outcome to
 * RegisterUserResultObserver. That observer reports to a RestRegisterRequestHelperListener rather
 * than the RestRequestHelperListener used by the other observers. The disposable joins
 * RestRequestHelper.cloudApiConnections.
 */
package de.brisarix.eConnect.rest

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RegisterUserObserver(
    private val regUserData: MyUser,
    private val restRegisterRequestHelperListener: RestRegisterRequestHelperListener
) : DisposableObserver<Boolean>() {
    /**
     * Only a true killswitch answer sends the registration. False, or an error in the check, never
     * reaches the listener.
     */
    override fun onNext(proceed: Boolean) {
        if (proceed) {
            // subscribeWith returns RegisterUserResultObserver itself, so that observer is what
            // gets stored and later disposed.
            RestRequestHelper.cloudApiConnections.add(
                App.get().bikeDataCloudApi
                    .putRegisterNewUser(regUserData)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(RegisterUserResultObserver(restRegisterRequestHelperListener))
            )
        }
    }

    override fun onError(e: Throwable) {}

    override fun onComplete() {}

}
