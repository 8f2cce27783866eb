/*
 * Shows an emergency-settings message with a header taken from the launching intent, and offers
 * two exits: opening the emergency settings screen, or switching off the crash SMS on the server.
 * The deactivate path builds a new user that holds only an SOS block, sends it with putMyUser, and
 * then waits for the RestRequestHelperListener callbacks. The firstRequest flag splits
 * requestMyUserDone into two rounds. The first round requests the user again. The second round
 * stops the spinner, refreshes the SOS message in the background and closes the screen, while a
 * failure in either round resets the flag and closes it.
 */
package de.brisarix.eConnect.activities.messsages

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.EmergencySettingsActivity
import de.brisarix.eConnect.activities.MessagesActivity
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.messages.MessagesHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Sos

class InfoEmergencySettingsMessageActivity : BaseActivity(), RestRequestHelperListener {

    private var mLoadingSpinner : ProgressDialogHelper? = null

    /**
     * Shared by both callbacks: true means the next requestMyUserDone is the first round. The
     * final round and the failure path both set it back to true.
     */
    var firstRequest = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info_emergency_settings_message)

        findViewById<TextView>(R.id.activity_info_emergency_settings_message_header_txt).text = intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)

        // The spinner is only created here; it starts after the put is sent and stops in one of
        // the callbacks.
        mLoadingSpinner = ProgressDialogHelper(this)
    }

    override fun onStart() {
        super.onStart()

        // Listeners are attached in onStart, so they are set again each time the activity comes
        // back to the foreground.
        findViewById<AppCompatButton>(R.id.activity_info_emergency_settings_message_to_emergency_settings_btn).setOnClickListener {
            startActivity(Intent(this@InfoEmergencySettingsMessageActivity, EmergencySettingsActivity::class.java))
            finish()
        }

        findViewById<Button>(R.id.activity_info_emergency_settings_message_deactivate_crash_sms_btn).setOnClickListener {
            // carry over the already set SOS values, only the crash SMS value is set to 0
            val user : MyUser = MyUser()
            val sos = App.get().myUser.my_User?.SOS

            user.my_User = My_User()
            // If the stored user has no SOS block, every field except the crash value is passed as
            // null.
            user.my_User!!.SOS = Sos(sos?.SMS_Number_1, sos?.SMS_Number_2, sos?.SMS_Name_1, sos?.SMS_Name_2, sos?.SMS_Txt, 0, sos?.SMS_Emergency_Timer)

            RestRequestHelper.putMyUser(user, this@InfoEmergencySettingsMessageActivity)

            // The spinner keeps running until requestMyUserDone reaches its second round or
            // requestMyUserFail is called.
            mLoadingSpinner?.startLoading()
        }
    }

    override fun requestMyUserDone() {
        // the first callback follows the put, so the user is requested once more before closing
        if (firstRequest){
            firstRequest = false
            RestRequestHelper.requestMyUser(this)
        }else {
            firstRequest = true
            mLoadingSpinner?.stopLoading()

            // The refresh runs off the main thread through AsyncTask.execute, and finish is called
            // without waiting for it to complete.
            AsyncTask.execute {
                MessagesHelper.refreshSosMessage(this)
            }
            finish()
        }
    }

    override fun requestMyUserFail() {
        firstRequest = true
        mLoadingSpinner?.stopLoading()
        finish()
    }
}
