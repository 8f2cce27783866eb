/*
 * Fetches an app-adjust record from the bike data cloud, emits whether its min_Android_Ver is at
 * most 162, and sets the base activity's update dialog from it. evalKillswitch replays the cached
 * answer when a record is held and the last check is under a day old; otherwise it fetches. Both
 * paths end in updateBaseActivityViewModel, which reads the app field that the fetch stores. The
 * answer, its time and the record persist across calls on one instance.
 */
package de.brisarix.eConnect.utils

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper

import de.brisarix.eConnect.viewmodels.BaseActivityViewModel
import de.quavobex.android.connectedbike.bikedatacloud.models.AppAdjust
import de.quavobex.android.connectedbike.bikedatacloud.models.appadjust.App

import com.google.firebase.crashlytics.FirebaseCrashlytics

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import java.util.Date

class KillswitchHelper {

    private var lastCheckResult = false
    private var lastCheck: Long = 0
    private var app: App? = null

    private val cloudApiConnections = CompositeDisposable()

    @SuppressLint("CheckResult")
    fun evalKillswitch(): Observable<Boolean> {

        return Observable.create<Boolean> {

            // A cache hit needs a stored record and a check at most 86400000 ms (24 hours) old.
            if(app != null && (Date().time - lastCheck ) <= 86400000){

                // The create block runs on the subscribing thread, so the dialog update is posted
                // to the main looper, the thread the fetch path reaches through observeOn.
                Handler(Looper.getMainLooper()).post {
                   updateBaseActivityViewModel()
                }

                it.onNext(lastCheckResult)
                it.onComplete()

                return@create
            }

            cloudApiConnections.add(de.brisarix.eConnect.App.get().bikeDataCloudApi.getAppAdjust()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<AppAdjust>() {
                    override fun onNext(value: AppAdjust) {
                        // Without an app record nothing is emitted and the caller only sees
                        // completion; app and the cache keep their previous values.
                        if (value.app_adjust == null ||
                            value.app_adjust?.app == null
                        ) {
                            it.onComplete()
                            return
                        }

                        app = value.app_adjust?.app
                        // Example: min_Android_Ver 150 gives true, while 170 gives false and the
                        // mandatory dialog below.
                        lastCheckResult = app!!.min_Android_Ver <= 162
                        lastCheck = Date().time

                        it.onNext(lastCheckResult)

                        updateBaseActivityViewModel()

                        it.onComplete()
                    }

                    override fun onError(e: Throwable) {
                        it.onError(e)
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }

                    override fun onComplete() {
                        it.onComplete()
                    }
                })
            )
        }
    }

    /**
     * Always resets the dialog to DONTSHOW first, then mandatory wins over optional. Example: min
     * 150 and current 170 shows the optional dialog. Needs app to be set, which both
     * evalKillswitch paths ensure before calling.
     */
    private fun updateBaseActivityViewModel() {

        val baseActivityViewModel = de.brisarix.eConnect.App.get().baseActivityViewModel
        baseActivityViewModel?.dialogShow?.setValue(BaseActivityViewModel.DialogShow.DONTSHOW)

        if (app!!.min_Android_Ver > 162) {
            de.brisarix.eConnect.App.get().baseActivityViewModel?.dialogShow?.setValue(BaseActivityViewModel.DialogShow.SHOWMADNATORYUPDATE)

        } else if (app!!.current_Android_Ver > 162) {
            de.brisarix.eConnect.App.get().baseActivityViewModel?.dialogShow?.setValue(BaseActivityViewModel.DialogShow.SHOWOPTIONALUPDATE)

        }
    }
}
