/*
 * Ends a registration request. An item is logged and calls registrationDone. An error prints its
 * stack trace, calls registrationFailed and is then recorded with Firebase Crashlytics, so a
 * failure is both shown to the listener and reported remotely.
 */
package de.brisarix.eConnect.rest

import android.util.Log

import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.quavobex.android.connectedbike.bikedatacloud.models.AssetsResult

import io.reactivex.observers.DisposableObserver

class RegisterUserResultObserver(
    private val restRegisterRequestHelperListener: RestRegisterRequestHelperListener
) : DisposableObserver<AssetsResult>() {
    override fun onNext(result: AssetsResult) {
        Log.i(RestRequestHelper.TAG, "Received reisterUser with value: $result")
        restRegisterRequestHelperListener.registrationDone()
    }

    override fun onError(e: Throwable) {
        e.printStackTrace()
        restRegisterRequestHelperListener.registrationFailed()
        // Recording follows the listener callback, so the listener is notified first.
        FirebaseCrashlytics.getInstance().recordException(e)
    }

    /**
     * Completion adds nothing, so the listener hears only through onNext or onError.
     */
    override fun onComplete() {}
}
