/*
 * Shown after the countdown has run out, with the same dial-112 controls as the countdown screen.
 * Dialing checks CALL_PHONE first and asks for it if needed. The screen also shows the name of the
 * bike tied to the stored emergency message, and the stop button just closes it.
 */
package de.brisarix.eConnect.activities.messsages

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.utils.messages.MessagesHelper

class EmergencyCallTimeoutActivity : BaseActivity() {

    /**
     * Calls 112 directly, so it runs only once CALL_PHONE is granted.
     */
    private val dial: () -> Unit = {
        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:112"))
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_timeout_call)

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

        findViewById<LinearLayout>(R.id.activity_emergency_timeout_call_dial_emergency_btn).setOnClickListener {
            call()
        }

        findViewById<ImageButton>(R.id.activity_emergency_dial_icon_btn).setOnClickListener {
            call()
        }

        findViewById<TextView>(R.id.activity_emergency_timeout_call_dial_112_txt).setOnClickListener {
            call()
        }

        // The name is found off the UI thread through the message's ICCID in App's info map. The
        // label is set only if the message, the bike entry and its name all exist; otherwise the
        // layout's own text stays.
        AsyncTask.execute {
            MessagesHelper.getEmergencyMessages()?.let { emergencyMessages ->
                App.get().myInfo?.my_Info?.get(emergencyMessages.ICCID)?.let { bike ->
                    bike.BIKE?.static?.name?.let {
                        runOnUiThread {
                            findViewById<TextView>(R.id.activity_emergency_timeout_call_bike_name).text = it
                        }
                    }
                }
            }
        }

        // Only closes the screen; no request is sent from here.
        findViewById<AppCompatButton>(R.id.activity_emergency_timeout_call_stop).setOnClickListener {
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Request code 1 matches call(), and a denied or empty result does nothing.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dial()
            }
        }
    }



}
