/*
 * Lets the user pick up to two emergency SMS contacts from the phone's contacts, set a waiting
 * period and turn crash SMS on or off, then sends these values to the server as a user update.
 * onCreate copies the cached SOS block from App into fields and views and wires the click
 * handlers. A contact pick runs through requestContactPermission, getContacts and
 * onActivityResult, which normalizes the number and stores it in nameContactN and numberContactN.
 * The save lambda checks those fields, sends them through RestRequestHelper.putMyUser and raises
 * putRequestActive. requestMyUserDone and requestMyUserFail read that flag to tell the save answer
 * from other answers.
 */
package de.brisarix.eConnect.activities

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.phonecode.PhoneCodeRevolverAlertDialog
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Sos

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class EmergencySettingsActivity : BaseActivity(), RestRequestHelperListener {
    /**
     * Marks which slot the pending contact pick fills. The two row handlers set exactly one of the
     * pair to true before the picker opens, and onActivityResult reads both and then clears them.
     */
    var emergencyContact1 = false
    var emergencyContact2 = false
    /**
     * Names and numbers held here are what save sends. onCreate loads them from the cached SOS, a
     * pick replaces them, and the delete button sets them to "" without sending anything.
     */
    private var nameContact1: String? = null
    private var nameContact2: String? = null
    private var numberContact1: String? = null
    private var numberContact2: String? = null
    /**
     * True only between a successful call to putMyUser in save and the next requestMyUserDone or
     * requestMyUserFail. requestMyUserDone uses it to tell the save answer from the follow-up
     * reload.
     */
    private var putRequestActive = false
    private var mLoadingSpinner: ProgressDialogHelper? = null
    /**
     * Held in minutes while the server value is in seconds: onCreate divides by 60 and save
     * multiplies by 60. Integer division drops the remainder, so 90 s loads as 1 minute and is
     * saved back as 60 s.
     */
    var waitingPeriodInMinutes: Int = 0

    /**
     * Builds a new MyUser whose My_User carries only a fresh Sos. The SMS text comes from the
     * cached SOS, which onCreate overwrote with the composed message, or "" when there is no
     * cached SOS. The crash switch maps to 1 or 0.
     */
    val save: () -> (Any?) = {
        val user = MyUser()
        val sos = App.get().myUser?.my_User?.SOS
        user.my_User = My_User()
        user.my_User!!.SOS =
            Sos(
                numberContact1, numberContact2, nameContact1,
                nameContact2, sos?.SMS_Txt ?: "",
                if
                        (findViewById<SwitchCompat>(R.id.activity_emergency_settings_crash_sms_switcher).isChecked
                ) 1 else 0,
                waitingPeriodInMinutes * 60
            )
        // each number must be empty or in international format
        val isPhoneNumberCorrectFormat =
            (numberContact1 == null || numberContact1!!.isEmpty() || telNumberValid(numberContact1!!))
                    && (numberContact2 == null || numberContact2!!.isEmpty() || telNumberValid(numberContact2!!))
        if (!isPhoneNumberCorrectFormat) {
            // On a bad number nothing is sent and putRequestActive stays false. For example, a
            // number still starting with a single 0 fails both patterns in telNumberValid.
            AlertDialog.Builder(this)
                .setMessage(R.string.phonenumber_invalid_format)
                .setNeutralButton(R.string.close, null).show()
        } else {
            // The flag raised next tells requestMyUserDone that its next answer belongs to this
            // put.
            RestRequestHelper.putMyUser(user, this)
            putRequestActive = true
            mLoadingSpinner?.startLoading()
        }
    }

    /**
     * Wraps the base context with ViewPump so its interceptors apply to every view this activity
     * inflates.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emergency_settings)
        mLoadingSpinner = ProgressDialogHelper(this)
        val username = App.get().myUser?.my_User?.general?.user_First_Name

        val text = findViewById<TextView>(R.id.activity_emergency_settings_emergency_message_txt)
        text.text = username + " " + getString(R.string.emergency_message)
        // Writes the composed message back into the cached SOS so that save reads it as SMS_Txt.
        // When the cached user has no SOS, the assignment is skipped and save sends "".
        App.get().myUser?.my_User?.SOS?.SMS_Txt = text.text.toString()

        val isSMSEnabled = App.get().myUser?.my_User?.SOS?.SMS_Enable
        nameContact1 = App.get().myUser?.my_User?.SOS?.SMS_Name_1
        nameContact2 = App.get().myUser?.my_User?.SOS?.SMS_Name_2
        numberContact1 =
            App.get().myUser?.my_User?.SOS?.SMS_Number_1
        numberContact2 =
            App.get().myUser?.my_User?.SOS?.SMS_Number_2
        // A null timer leaves waitingPeriodInMinutes at 0, so saving without opening the picker
        // sends 0 seconds.
        val emergencyTimer = App.get().myUser?.my_User?.SOS?.SMS_Emergency_Timer
        if (emergencyTimer != null) {
            waitingPeriodInMinutes = emergencyTimer / 60
        }
        // The switch is on only when SMS_Enable is exactly 1. A null or any other value leaves it
        // off.
        findViewById<SwitchCompat>(R.id.activity_emergency_settings_crash_sms_switcher).setChecked(
            isSMSEnabled ==
                    1
        )
        // Opens a picker limited to 1 to 10 minutes without wrap-around. Set copies the chosen
        // value into waitingPeriodInMinutes and the label. Cancel leaves both unchanged.
        findViewById<View>(R.id.activity_emergency_settings_sms_waiting_time_layout)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val d = Dialog(this@EmergencySettingsActivity)
                    d.setContentView(R.layout.dialog_number_picker_waiting_period)
                    val np =
                        d.findViewById<NumberPicker>(R.id.dialog_number_picker_waiting_period_picker)
                    np.maxValue = 10
                    np.minValue = 1
                    np.wrapSelectorWheel = false
                    d.findViewById<View>(R.id.dialog_number_picker_waiting_period_set).setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View) {
                                this@EmergencySettingsActivity.waitingPeriodInMinutes = np.value
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_sms_waiting_time).text =
                                    (this@EmergencySettingsActivity.waitingPeriodInMinutes.toString() +
                                            " " + getString(R.string.min_emergency_sms_waiting_period))
                                d.dismiss()
                            }
                        })
                    d.findViewById<View>(R.id.dialog_number_picker_waiting_period_cancel)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                d.dismiss()
                            }
                        })
                    d.show()
                }
            })

        // A label is filled only for a non-null, non-empty value, so missing entries keep the
        // layout's default text.
        val sos = App.get().myUser?.my_User?.SOS
        if (sos != null) {
            val tmpInt = sos.SMS_Emergency_Timer
            if (tmpInt != null) findViewById<TextView>(R.id.activity_emergency_settings_emergency_sms_waiting_time).text =
                (tmpInt / 60).toString() + " " + getString(R.string.min_emergency_sms_waiting_period)

            var tmpString = sos.SMS_Name_1

            if (tmpString != null && tmpString.length > 0) {
                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1_txt).text =
                    getString(R.string.emergency_contact) + " " + tmpString
            }
            tmpString = sos.SMS_Number_1
            if (tmpString != null && tmpString.length > 0) {
                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text =
                    tmpString
            }
            tmpString = sos.SMS_Name_2
            if (tmpString != null && tmpString.length > 0) {
                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2_txt).text =
                    getString(R.string.emergency_contact) + " " + tmpString
            }
            tmpString = sos.SMS_Number_2
            if (tmpString != null && tmpString.length > 0) {
                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text =
                    tmpString
            }
        }
        // When slot 1 already holds a number, a dialog offers to replace it, which opens the
        // picker, or to delete it. Delete only resets the labels and fields, and the change
        // reaches the server only through save.
        findViewById<View>(R.id.activity_emergency_settings_emergency_contact_1_layout)
            .setOnClickListener {
                // Sets the slot flags before any permission or picker step, because
                // onActivityResult reads them when the result comes back.
                val startRequest = {
                    emergencyContact1 = true
                    emergencyContact2 = false
                    requestContactPermission()
                }

                // Creates an empty cached user and SOS when missing. my_User!! still assumes that
                // an existing cached user has a non-null my_User.
                if (App.get().myUser == null) App.get().myUser = MyUser(My_User())
                if (App.get().myUser.my_User!!.SOS == null) App.get().myUser.my_User!!
                    .SOS = Sos()

                if (numberContact1 != null && numberContact1 != "") {
                    val builder = AlertDialog.Builder(this@EmergencySettingsActivity)
                    builder.setMessage(getString(R.string.delete_contact_or_add_new_contact))
                    builder.setPositiveButton(R.string.add) { dialog, which -> startRequest() }
                    builder.setNegativeButton(R.string.delete) { dialog, which ->
                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1_txt).text =
                            getString(R.string.emergency_contact_1)
                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text =
                            "-"
                        nameContact1 = ""
                        numberContact1 = ""
                    }
                    builder.show()
                } else startRequest()
            }
        // Same flow as the slot 1 handler, but for the second contact and its fields and views.
        findViewById<View>(R.id.activity_emergency_settings_emergency_contact_2_layout)
            .setOnClickListener {

                val startRequest = {
                    emergencyContact1 = false
                    emergencyContact2 = true
                    requestContactPermission()
                }

                if (App.get().myUser == null) App.get().myUser = MyUser(My_User())
                if (App.get().myUser.my_User!!.SOS == null) App.get().myUser.my_User!!
                    .SOS = Sos()
                if (numberContact2 != null && numberContact2 != "") {
                    val builder = AlertDialog.Builder(this@EmergencySettingsActivity)
                    builder.setMessage(getString(R.string.delete_contact_or_add_new_contact))
                    builder.setPositiveButton(R.string.add) { dialog, which ->
                        startRequest()
                    }
                    builder.setNegativeButton(R.string.delete, { dialog, which ->
                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2_txt).text =
                            getString(R.string.emergency_contact_1)
                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text =
                            "-"
                        nameContact2 = ""
                        numberContact2 = ""
                    })
                    builder.show()
                } else startRequest()
            }
        findViewById<View>(R.id.activity_emergency_settings_save_btn).setOnClickListener {
            // Saving asks for READ_CONTACTS first. Without it the permission is requested under
            // PICK_CONTACT, and the answer is handled in onRequestPermissionsResult, which saves.
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) save.invoke() else {
                runOnUiThread {
                    // The answer to this request arrives in onRequestPermissionsResult under
                    // PICK_CONTACT, which calls save whether or not the permission was granted.
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf<String?>(Manifest.permission.READ_CONTACTS),
                        PICK_CONTACT
                    )
                }
            }
        }
    }

    /**
     * Without READ_CONTACTS it asks under PERMISSIONS_REQUEST_READ_CONTACTS, and its result
     * handler opens the picker only if the permission is granted. With the permission it opens the
     * picker at once. Callers set the slot flags first.
     */
    fun requestContactPermission() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String?>(Manifest.permission.READ_CONTACTS),
                PERMISSIONS_REQUEST_READ_CONTACTS
            )
        } else getContacts()
    }

    /**
     * The phone_v2 directory type lists individual phone entries, so the returned Uri points at
     * one phone row, and onActivityResult can read both DISPLAY_NAME and NUMBER from it. Any
     * exception, such as no app being able to handle the pick, is only printed, and the slot flags
     * stay set.
     */
    private fun getContacts() {
        try {
            var pickContactIntent = Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"))
            pickContactIntent.setType("vnd.android.cursor.dir/phone_v2")
            startActivityForResult(pickContactIntent, PICK_CONTACT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Grant opens the picker. Denial or a cancelled request, which gives empty arrays,
            // shows a toast, and no contact is picked.
            PERMISSIONS_REQUEST_READ_CONTACTS -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getContacts()
                } else {
                    Toast.makeText(this, R.string.missing_contact_permission, Toast.LENGTH_LONG)
                        .show()
                }
                return
            }

            // This code comes from the save button's permission request. Saving goes ahead
            // whatever the user answered.
            PICK_CONTACT -> {
                save.invoke()
                return
            }
        }
    }

    /**
     * Acts only on a successful pick and reads the first row of the returned Uri. Spaces are
     * stripped, but other separators such as "-" stay, and such a number then fails telNumberValid
     * in save.
     */
    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(reqCode, resultCode, data)
        if (reqCode == PICK_CONTACT && resultCode == RESULT_OK) {
            val contactData = data!!.data
            if (contactData != null) {
                val c = contentResolver?.query(contactData, null, null, null, null)
                if (c != null && c.moveToFirst()) {
                    val name =
                        c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                    val number =
                        c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER))
                    val filterNumber = number.replace(" ", "")

                    if (emergencyContact1) {
                        // A number starting with a digit from 1 to 9 is rejected because it
                        // carries neither "+", "00" nor a leading 0 to replace. A leading "+", a
                        // leading 0 or any other non-digit passes.
                        if (filterNumber[0].isDigit() && filterNumber[0] != '0') {
                            AlertDialog.Builder(this)
                                .setMessage(R.string.selected_contact_invalid_number)
                                .setNeutralButton(R.string.close, null).show()
                        } else {
                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1_txt).text =
                                getString(R.string.emergency_contact) + ": " + name
                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text =
                                filterNumber

                            // "00" is tested before the single '0' case because "00…" also starts
                            // with '0'. Example: "0049 171 1234567" becomes "00491711234567",
                            // loses its first two characters to give "491711234567", and then gets
                            // "+" in front to give "+491711234567".
                            if (findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.toString()
                                    .startsWith("00")
                            ) {
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text =
                                    findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.subSequence(
                                        2,
                                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.length
                                    )
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text =
                                    "+" + findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text
                            } else if (findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.toString()
                                    .startsWith('0')
                            ) {
                                // The dialog answers later. The lines after it store the
                                // 0-prefixed text right away, and the callback then replaces it
                                // with the dialog's value followed by the number without its first
                                // 0. If no value is chosen, the stored number keeps its 0 and save
                                // rejects it.
                                PhoneCodeRevolverAlertDialog(this).changeMethod {
                                    findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text =
                                        it.plus(
                                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.subSequence(
                                                1,
                                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.length
                                            )
                                        )
                                    this.numberContact1 =
                                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.toString()
                                }.show()
                            }

                            // The stored number is read back from the view, so it holds the
                            // "+"-converted form or, for now, the 0-prefixed one.
                            nameContact1 = name
                            numberContact1 =
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_1).text.toString()
                        }
                    }
                    if (emergencyContact2) {
                        // Same checks and conversion as for slot 1, applied to the second
                        // contact's views and fields.
                        if (filterNumber[0].isDigit() && filterNumber[0] != '0') {
                            AlertDialog.Builder(this)
                                .setMessage(R.string.selected_contact_invalid_number)
                                .setNeutralButton(R.string.close, null).show()
                        } else {
                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2_txt).text =
                                getString(R.string.emergency_contact) + ": " + name
                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text =
                                filterNumber

                            if (findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.toString()
                                    .startsWith("00")
                            ) {
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text =
                                    findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.subSequence(
                                        2,
                                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.length
                                    )
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text =
                                    ("+" +
                                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text)

                            } else if (findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.toString()
                                    .startsWith('0')
                            ) {
                                PhoneCodeRevolverAlertDialog(this).changeMethod {
                                    findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text =
                                        it.plus(
                                            findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.subSequence(
                                                1,
                                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.length
                                            )
                                        )
                                    this.numberContact2 =
                                        findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.toString()
                                }.show()
                            }

                            nameContact2 = name
                            numberContact2 =
                                findViewById<TextView>(R.id.activity_emergency_settings_emergency_contact_2).text.toString()
                        }
                    }
                    // The flags are cleared once a row has been read, so a later pick cannot land
                    // in a slot by accident.
                    emergencyContact1 = false
                    emergencyContact2 = false
                }
                // Closes the cursor whether or not it had a row.
                c?.close()
            }
        }
    }

    /**
     * Accepts "+" or "00", then one digit from 1 to 9, then 6 to 14 more digits, which makes 7 to
     * 15 digits after the prefix. "+491711234567" has 12 digits after "+" and passes, while
     * "+0123456" and "01711234567" fail.
     */
    fun telNumberValid(number: String): Boolean {
        // international format with leading "+"
        return number.matches("^\\+[1-9]{1}[0-9]{6,14}\$".toRegex()) ||  // international format with leading "00"
                number.matches("^00[1-9]{1}[0-9]{6,14}\$".toRegex())
    }

    /**
     * For the save answer it clears the flag, stops the spinner, asks for the user again and
     * confirms success. That reload answers here again with the flag now false, and the cached
     * user is then posted to the view model.
     */
    override fun requestMyUserDone() {
        if (putRequestActive) {
            putRequestActive = false
            mLoadingSpinner?.stopLoading()
            RestRequestHelper.requestMyUser(this)

            AlertDialog.Builder(this)
                .setMessage(R.string.data_was_successfully_saved)
                .setNeutralButton(R.string.close, null).show()
        } else App.get().myUserViewModel.currentMyUser.postValue(App.get().myUser)
    }

    /**
     * Any failure clears the flag and stops the spinner without a message, so the user can press
     * save again.
     */
    override fun requestMyUserFail() {
        putRequestActive = false
        mLoadingSpinner?.stopLoading()
    }

    /**
     * PICK_CONTACT serves both as the activity request code for the picker and as the permission
     * code for the save path. The two are handled in separate callbacks, so they do not clash.
     */
    companion object {
        const val PERMISSIONS_REQUEST_READ_CONTACTS = 1
        const val PICK_CONTACT = 1010
    }
}
