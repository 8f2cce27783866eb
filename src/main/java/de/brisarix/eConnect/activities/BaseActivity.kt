/*
 * Gives the app's activities a shared base: it sends a screen back to login when login has not
 * started, wraps the context with ViewPump, and runs the killswitch check on every resume. On
 * resume it fetches BaseActivityViewModel, publishes it on App and attaches killswitchObserver to
 * its dialogShow LiveData, which turns a mandatory or optional update signal into one AlertDialog.
 * The evaluation result arrives on the main thread and goes to killswitchEvaluationFinished for
 * subclasses. onPause undoes these steps: it detaches the observer, clears the App reference and
 * drops the dialog, so resume and pause must stay paired.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.utils.broadcastreceiver.NetworkChangeReceiver
import de.brisarix.eConnect.viewmodels.BaseActivityViewModel
import de.brisarix.eConnect.viewmodels.BaseActivityViewModel.DialogShow
import de.brisarix.eConnect.viewmodels.BaseActivityViewModel.DialogShow.SHOWMADNATORYUPDATE
import de.brisarix.eConnect.viewmodels.BaseActivityViewModel.DialogShow.SHOWOPTIONALUPDATE
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

/**
 * BaseActivity includes logic for killswitch functions, checks the internet connection
 * and wraps the base context with ViewPump
 */
abstract class BaseActivity : FragmentActivity() {
    /**
     * Set in every onResume and null before the first one; onPause keeps the reference but
     * detaches the observer from it.
     */
    var model: BaseActivityViewModel? = null
    /**
     * The update dialog currently shown; while it is non-null the observer ignores further
     * signals, so at most one dialog is open per activity.
     */
    var dialog: AlertDialog? = null
    /** Indicates that the Activity is visible and the user can interact with it. */
    var visibleToUser = false
    /** Observer which will be notified about killswitch changes */
    val killswitchObserver: Observer<DialogShow> by lazy {
        // Created lazily once, so onResume and onPause pass the same instance to observe and
        // removeObserver; a new lambda on each call could not be removed.
        Observer { t ->
            if (dialog == null) {
                when {
                    // Mandatory update: the dialog is not cancelable. The positive button calls
                    // finishAffinity only after the store app opened, while cancel ends the task's
                    // activities at once.
                    t === SHOWMADNATORYUPDATE -> {
                        dialog = AlertDialog.Builder(this@BaseActivity).setMessage(R.string.update_necesary_message)
                            .setCancelable(false).setPositiveButton(R.string.close) { _, _ ->
                                try {
                                    val uri = "market://details?id=" + App.get().packageName
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                                    finishAffinity()
                                } catch (ex: Exception) {
                                    try {
                                        // Reached when no app handles the market scheme; it falls
                                        // back to the web store page, and on this path the
                                        // activities stay open.
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + App.get().packageName)))
                                    } catch (exc: Exception) {
                                        // ignore, action not possible
                                    }
                                }
                            }.setNegativeButton(R.string.cancel) { _, _ -> finishAffinity() }.create()
                        dialog!!.show()
                    }
                    // Optional update: the dialog is cancelable and cancel just closes it; the
                    // store link works as in the mandatory case but never finishes the activities.
                    t === SHOWOPTIONALUPDATE -> {
                        dialog = AlertDialog.Builder(this@BaseActivity).setTitle(R.string.update_avail)
                            .setMessage(R.string.update_avail_message)
                            .setCancelable(true).setPositiveButton(R.string.close) { _, _ ->
                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + App.get().packageName)
                                        )
                                    )
                                } catch (ex: Exception) {
                                    try {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + App.get().packageName)))
                                    } catch (exc: Exception) {
                                        // ignore, action not possible
                                    }
                                }
                            }.setNegativeButton(R.string.cancel) { _, _ -> }.create()
                        dialog!!.show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unless login has started, every non-login activity closes itself right after creation;
        // only DashboardActivity first launches LoginActivity, so other screens simply disappear.
        if (!LoginActivity.started && this !is LoginActivity) {
            if (this is DashboardActivity) {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            finish()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onResume() {
        super.onResume()
        visibleToUser = true

        // check if there's no internet connection
        checkInternetConnection()


        // initialize view model
        model = ViewModelProviders.of(this).get(BaseActivityViewModel::class.java)
        // Published on App so code outside the activity can reach the foreground activity's view
        // model; onPause resets it to null.
        App.get().baseActivityViewModel = model
        // Observing with this activity as owner makes LiveData deliver its latest value, so a
        // pending update signal is shown again after each resume.
        if (model != null) model!!.dialogShow?.observe(this, killswitchObserver)

        // do killswitch evaluation
        App.get().killswitch.evalKillswitch().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<Boolean?>() {
                    override fun onNext(value: Boolean) {
                        killswitchEvaluationFinished(value)
                    }

                    // A failed evaluation is treated as permission to proceed, so errors never
                    // block the app.
                    override fun onError(e: Throwable) {
                        killswitchEvaluationFinished(true)
                    }

                    override fun onComplete() {}
                })
    }

    /**
     * Check internet connection
     */
    open fun checkInternetConnection() {
        NetworkChangeReceiver.checkInternetConnection(this)
    }

    /**
     * Removes the killswitch observer and dismisses an open dialog
     */
    override fun onPause() {
        super.onPause()
        visibleToUser = false
        if (model != null) {
            model!!.dialogShow?.removeObserver(killswitchObserver)
        }
        App.get().baseActivityViewModel = null
        // Closes the dialog while the activity is not in front; the next resume shows it again.
        if (dialog != null) dialog!!.dismiss()
        dialog = null
    }

    /**
     * Called when the killswitch evaluation has finished
     * @param proceedApp Indicates if the App can proceed or not
     */
    open fun killswitchEvaluationFinished(proceedApp: Boolean) {}
}
