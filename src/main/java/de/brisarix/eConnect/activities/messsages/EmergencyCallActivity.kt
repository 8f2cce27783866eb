/*
 * Runs a countdown before an emergency call and lets the user dial 112 or stop it. The progress
 * bar's max is the countdown length in seconds, and the bar counts down from the stored emergency
 * message's creation date. A one-second timer recomputes the seconds left until they reach zero.
 * Both the stop button and the end of the countdown call sendSetQuitDate, which PUTs a quit date
 * for the stored message. requestMyEventsPutDone then removes that message, closes the screen and,
 * only after a timeout, opens EmergencyCallTimeoutActivity.
 */
package de.brisarix.eConnect.activities.messsages

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.messages.MessagesHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events

import java.text.DecimalFormat
import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

class EmergencyCallActivity : BaseActivity(), RestRequestHelperListener{

    companion object {
        val MESSAGE_TEXT = "MESSAGE_TEXT"
        val CREATION_DATE = "CREATION_DATE"
    }

    lateinit var progressDialogHelper: ProgressDialogHelper

    /**
     * Set only when the countdown runs out, never by the stop button, so only a timeout leads on
     * to the timeout screen.
     */
    var startMessageSentDialog = false

    /** The stored message whose quit date was sent last; it is removed once the server has it. */
    private var sentMessageNumber: Int? = null

    /**
     * ACTION_CALL places the call without the dialer's confirmation and needs CALL_PHONE, so this
     * runs only after call() or the permission result has checked the grant.
     */
    private val dial: () -> Unit = {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:112"))
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_call)

        progressDialogHelper = ProgressDialogHelper(this)

        findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progressDrawable = getDrawable(R.drawable.custom_progressbar_emergency_call)
    }

    var timer: Timer? = null

    override fun onResume() {
        super.onResume()

        // Uses the user's SMS_Emergency_Timer when every link of the chain is non-null; otherwise
        // it falls back to 4*60 = 240 seconds.
        App.get().myUser?.my_User?.SOS?.SMS_Emergency_Timer?.let {
            findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).max = it
        } ?: run {
            findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).max = 4*60
        }

        // If the permission is missing, it asks with request code 1, and
        // onRequestPermissionsResult dials once the user grants it.
        fun call() {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
                dial()
            } else {
                ActivityCompat.requestPermissions(this,
                    arrayOf(
                        Manifest.permission.CALL_PHONE
                    ), 1)
            }
        }

        findViewById<LinearLayout>(R.id.activity_emergency_call_dial_emergency_btn).setOnClickListener {
            call()
        }

        findViewById<ImageButton>(R.id.activity_emergency_dial_icon_btn).setOnClickListener {
            call()
        }

        findViewById<TextView>(R.id.activity_emergency_call_dial_112_txt).setOnClickListener {
            call()
        }

        findViewById<AppCompatButton>(R.id.activity_emergency_call_stop).setOnClickListener {
            sendSetQuitDate()
        }

        // Shows the max as minutes and zero-padded seconds, e.g. 240 gives "4:00" and 90 gives
        // "1:30".
        findViewById<TextView>(R.id.activity_emergency_call_max_time_txt).text = (findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).max / 60).toString() + ":" + DecimalFormat("00").format(findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).max % 60)
        // The bar starts full and drains. The button text replaces the TIME_EMERGENCY_CALL
        // placeholder with a leading space and the same m:ss form.
        findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progress = findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).max
        findViewById<Button>(R.id.activity_emergency_stop_btn).text = getString(R.string.emergency_call_in).replace(
            "TIME_EMERGENCY_CALL", " ${findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progress / 60}" + ":" +
                DecimalFormat("00").format(findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progress % 60)
        )

        // The first tick comes after one second, then one every second. onPause cancels and clears
        // the timer, so each onResume starts a fresh one.
        timer = Timer()
        timer?.schedule(object: TimerTask() {
            override fun run() {
                AsyncTask.execute {
                    // If no emergency message is stored, the tick changes nothing.
                    MessagesHelper.getEmergencyMessages()?.let { emergencyMessages ->
                        val sdf = DateHelper.yearMonthDayTime
                        // The creation date is read as UTC. E.g. created at 12:00:00 with max 240
                        // and now 12:01:30 gives (240000 − 90000) / 1000 = 150 seconds, so the bar
                        // shows 150 and the button shows "2:30".
                        sdf.timeZone = TimeZone.getTimeZone("UTC")
                        // Seconds left until the emergency call timer runs out
                        val durationInSeconds = (sdf.parse(emergencyMessages.create_Date).time + (findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).max * 1000) - Date().time) / 1000

                        runOnUiThread {
                            // At zero or below, the tick flags the timeout, sends the quit date
                            // and stops the timer so the send is not repeated each second.
                            if (durationInSeconds > 0) {
                                findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progress = durationInSeconds.toInt()
                                findViewById<Button>(R.id.activity_emergency_stop_btn).text = getString(R.string.emergency_call_in).replace(
                                    "TIME_EMERGENCY_CALL", " ${findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progress / 60}" + ":" +
                                        DecimalFormat("00").format(findViewById<ProgressBar>(R.id.activity_emergency_call_progress_bar).progress % 60)
                                )
                            } else {
                                startMessageSentDialog = true
                                sendSetQuitDate()
                                timer?.cancel()
                            }
                        }
                    }
                }
            }
        }, 1000, 1000)
    }

    /**
     * Looks up the stored message number off the UI thread. If there is none, nothing is sent and
     * no loading dialog appears. The event is keyed by the number as a string with "now" as its
     * quit date. The PUT reports back to this activity through the listener callbacks.
     */
    private fun sendSetQuitDate() {
        AsyncTask.execute {
            MessagesHelper.getEmergencyMessageNumber()?.let { messageNumber ->
                sentMessageNumber = messageNumber
                val myEvents = MyEvents(hashMapOf(messageNumber.toString() to
                        Events(null, null, null, "now", null, null)
                ))
                runOnUiThread {
                    // The loading dialog is started on the UI thread and is stopped by whichever
                    // callback, done or fail, comes back.
                    progressDialogHelper.startLoading()
                    RestRequestHelper.putMyEvents(
                        myEvents,
                        this
                    )
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()

        timer?.cancel()

        timer = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Code 1 matches the request in call(). On denial or an empty result nothing happens, and
        // the user can tap again.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dial()
            }
        }
    }

    override fun requestMyEventsPutDone() {
        // The stored message goes only once the server has its quit date, so a failed send can
        // be made again.
        sentMessageNumber?.let { AsyncTask.execute { MessagesHelper.removeEmergencyMessage(it) } }
        progressDialogHelper.stopLoading()
        // After a stop-button press, this only closes the screen. After a timeout, the timeout
        // screen follows.
        finish()
        if(startMessageSentDialog) {
            startActivity(Intent(this@EmergencyCallActivity, EmergencyCallTimeoutActivity::class.java))
        }
    }

    /**
     * The screen stays open on failure with the message still stored, so stop sends it again.
     */
    override fun requestMyEventsPutFail() {
        progressDialogHelper.stopLoading()
    }
}
