/*
 * Loads the signed-in user's profile once a Boolean go-ahead is true. getMyUser runs on the IO
 * scheduler, its subscription is registered in RestRequestHelper.cloudApiConnections, and
 * MyUserResultObserver receives the reply on the main thread. The reply is stored in App before
 * the listener is told, so code reacting to requestMyUserDone can read it there, and
 * MyInfoObserver's contract check depends on it. The listener is optional; the user is stored even
 * with no listener.
 */
package de.brisarix.eConnect.rest

import android.util.Log
import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * My user request Observer
 */
class MyUserObserver(private val restRequestHelperListener: RestRequestHelperListener?) : DisposableObserver<Any?>() {
    override fun onNext(o: Any) {
        val proceed: Boolean = o as Boolean
        if (proceed) {
            Log.i(RestRequestHelper.TAG, "Send request my user")
            RestRequestHelper.cloudApiConnections.add(App.get().getBikeDataCloudApi().getMyUser()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(MyUserResultObserver(restRequestHelperListener)))
        }
    }

    override fun onError(e: Throwable) {}
    override fun onComplete() {}

    /**
     * My user result Observer
     *
     * @see Observable subscribe(Observer)
     * @see RestRequestHelperListener
     */
    internal class MyUserResultObserver(private val restRequestHelperListener: RestRequestHelperListener?) : DisposableObserver<MyUser>() {
        override fun onComplete() {}
        override fun onNext(myUser: MyUser) {
            Log.i(RestRequestHelper.TAG, "Received request my user")
            // Stored before the callback so a listener that starts the info request straight away
            // already sees the new contracts.
            App.get().setMyUser(myUser)
            if (null != restRequestHelperListener) {
                restRequestHelperListener?.requestMyUserDone()
            }
        }

        override fun onError(e: Throwable) {
            // Apart from this log line, a failure only triggers requestMyUserFail; nothing here
            // changes the stored user.
            Log.w(RestRequestHelper.TAG, "Login failed. Reset login credentials after error: " + e.localizedMessage) // log error
            if (null != restRequestHelperListener) {
                restRequestHelperListener?.requestMyUserFail()
            }
        }

    }

}
