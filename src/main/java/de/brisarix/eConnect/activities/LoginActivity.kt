/*
 * Runs the login screen: a splash overlay stays up until both a one-second timer has run and app
 * configuration has loaded, while a stored session is restored or new credentials are checked, and
 * a found user leads on to the dashboard. onCreate starts the timer and wires the buttons.
 * onResume either loads the AppAdjust configuration or asks for the current user. The two flags
 * are shared by the timer and the network callbacks, and checkNext reads both. User lookups report
 * back through the listener methods, which start DashboardActivity or reset stored preferences and
 * show an error dialog.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View

import androidx.lifecycle.ViewModelProviders

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.broadcastreceiver.NetworkChangeReceiver
import de.brisarix.eConnect.viewmodels.MyUserViewModel
import de.quavobex.android.connectedbike.bikedatacloud.models.AppAdjust

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity(), RestRequestHelperListener {

    private val TAG = LoginActivity::class.java.name
    // Holds the AppAdjust subscription so onPause can drop it with clear(), which leaves the
    // container usable for the next onResume.
    private val cloudApiConnections = CompositeDisposable()

    // Set by the one-second splash timer; checkNext needs this and mDataAvailable both true before
    // it hides the splash.
    private var mDelayPassed = false
    private var mDataAvailable = false

    private val mHideHandler = Handler()

    // Second stage of hiding, posted UI_ANIMATION_DELAY ms after the action bar is hidden, which
    // puts the content view into sticky immersive mode.
    private val mHidePart2Runnable = Runnable {
        fullscreen_content.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    // Tracks whether the system UI is shown; toggle picks hide or show from it.
    private var mVisible: Boolean = false
    private val mHideRunnable = Runnable { hide() }

    private var mLoadingSpinner: ProgressDialogHelper? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Companion flag, so it is shared by every instance in the process and stays true once any
        // LoginActivity is created.
        started = true
        setContentView(R.layout.activity_login)

        actionBar?.setDisplayHomeAsUpEnabled(true)
        App.get().myUserViewModel = ViewModelProviders.of(this).get(MyUserViewModel::class.java)
        mVisible = true
        activity_login_splash.visibility = View.VISIBLE

        // Set up the user interaction to manually show or hide the system UI.
        fullscreen_content.setOnClickListener { toggle() }

        // After 1000 ms the delay counts as passed; if AppAdjust has not arrived yet, checkNext
        // only logs and the splash stays until the AppAdjust callback calls checkNext again.
        activity_login_splash.postDelayed({
            mDelayPassed = true
            checkNext()

        }, 1000)

        // The result arrives later through requestMyUserDone or requestMyUserFail, because this
        // activity is passed as the listener.
        activity_login_login_btn.setOnClickListener {
            mLoadingSpinner?.startLoading()
            App.get().authorizeBikeDataCloudApi(activity_login_email.text.toString(),
                                                activity_login_password.text.toString())
            RestRequestHelper.requestMyUser(this)
        }

        activity_login_forgot_pswd_btn.setOnClickListener {
            this.startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }
        activity_login_register_new_account_btn.setOnClickListener {
            this.startActivity(Intent(this, RegisterAccountActivity::class.java))
        }
        // Created last in onCreate, so the earlier ?. calls on the spinner are no-ops until this
        // line runs.
        mLoadingSpinner = ProgressDialogHelper(this)
    }


    override fun onResume() {
        super.onResume()
        mLoadingSpinner?.startLoading()
        // A null API object gives null here, and null == false is false, so that case falls
        // through to the connectivity check instead of loading AppAdjust.
        if (App.get().getBikeDataCloudApi()?.lastUserAvailable == false) {
            requestAppAdjust()
            return
        }
        // With no connection no request is sent.
        if (NetworkChangeReceiver.isInternetConnected(this)) {
            RestRequestHelper.requestMyUser(this)
        }
    }

    private fun requestAppAdjust() {
        // Work runs on the IO scheduler and callbacks on the main thread so they can change views
        // and the spinner.
        cloudApiConnections.add(App.get().getBikeDataCloudApi().getAppAdjust()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<AppAdjust>() {
                    override fun onNext(appAdjust: AppAdjust) {
                        App.get().setAppAdjust(appAdjust)
                        mDataAvailable = true
                        checkNext()
                    }

                    // Even on failure the data flag is set so the splash can still hide; stored
                    // login data is cleared, so the next session starts logged out.
                    override fun onError(e: Throwable) {
                        mLoadingSpinner?.stopLoading()
                        mDataAvailable = true
                        Log.w(TAG, "Load AppAdjust failed. Reset login credentials after error: " + e.localizedMessage)
                        App.get().getBikeDataCloudApi().resetPrefs()
                        checkNext()
                    }

                    // checkNext is not called here because onNext has already called it when the
                    // value arrived.
                    override fun onComplete() {
                        mLoadingSpinner?.stopLoading()
                        mDataAvailable = true
                    }
                }))
    }

    override fun onPause() {
        super.onPause()
        cloudApiConnections.clear()
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        // Trigger the initial hide() shortly after the activity has been
        // created.
        delayedHide(100)
    }

    // Whichever of the timer and the AppAdjust callback finishes last hides the splash: if
    // AppAdjust arrives at 400 ms, this call does nothing, and the timer's call at 1000 ms finds
    // both flags true and sets the splash GONE.
    private fun checkNext() {
        if (mDelayPassed) {
            if (mDataAvailable) {
                activity_login_splash.visibility = View.GONE
            } else {
                Log.i(TAG, "Data not available")
            }
        }
    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    private fun hide() {
        // Hide the action bar.
        actionBar?.hide()
        mVisible = false

        // Enter full-screen mode
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        // Show the system bar
        fullscreen_content.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        mVisible = true
        // Cancel a pending switch to full-screen mode
        mHideHandler.removeCallbacks(mHidePart2Runnable)
    }

    private fun delayedHide(delayMillis: Int) {
        // Removing the pending hide first means repeated calls keep only one scheduled hide, timed
        // from the latest call.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    override fun requestMyUserDone() {
        Log.d(TAG, "requestMyUserDone: Start Dashboard activity")
        // The callback can arrive after the activity is destroyed, so the spinner is only touched
        // while it still exists.
        if (!isDestroyed) {
            mLoadingSpinner?.stopLoading()
        }
        // postValue lets observers of currentMyUser receive the loaded user on the main thread,
        // whichever thread this callback runs on.
        App.get().getMyUserViewModel().currentMyUser.postValue(App.get().myUser)
        val intent = Intent(this, DashboardActivity::class.java)
        // When opened with the start-messages extra, the entered credentials are cleared and the
        // flag and message number (-1 if absent) are passed on; finish removes the login screen
        // from the back stack on both paths.
        if (this.intent.getBooleanExtra(DashboardActivity.DASHBOARD_START_MESSAGES, false)) {
            activity_login_email.text.clear()
            activity_login_password.text.clear()
            intent.putExtra(DashboardActivity.DASHBOARD_START_MESSAGES, true)
            intent.putExtra(DashboardActivity.DASHBOARD_MESSAGE_NUMBER, this.intent.getIntExtra(DashboardActivity.DASHBOARD_MESSAGE_NUMBER, -1))
            startActivity(intent)
            finish()
            return
        }
        startActivity(intent)
        finish()
    }

    override fun requestMyUserFail() {
        Log.e(TAG, "requestMyUserFail: reset local shared preferences")
        if (!isDestroyed) {
            mLoadingSpinner?.stopLoading()
            // Preferences are reset before the dialog and again when it is closed, after which
            // AppAdjust is loaded anew.
            App.get().getBikeDataCloudApi().resetPrefs()
            AlertDialog.Builder(this)
                    .setMessage(R.string.email_or_registration_not_activ)
                    .setNeutralButton(R.string.close) { _, _ ->
                        App.get().getBikeDataCloudApi().resetPrefs()
                        requestAppAdjust()
                    }.show()
        }
    }

    override fun requestRoutesFailed() {}

    override fun requestRoutesDone() {}

    companion object {

        private const val AUTO_HIDE = true

        private const val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay in milliseconds before entering full-screen mode after hiding the action bar.
         */
        private const val UI_ANIMATION_DELAY = 300

        var started = false
    }
}
