/*
 * Shows and edits the signed-in user's profile and password, and sends each change as a partial
 * MyUser through RestRequestHelper.putMyUser with this activity as listener. Fields are filled by
 * myUserChanged, both from the cached App user at start and whenever the view model's LiveData
 * emits. The two save buttons each validate their own inputs and show an alert for the first
 * failure. Then they start the progress dialog and send the request. requestMyUserDone or
 * requestMyUserFail stops the dialog. sentPassword tells requestMyUserDone which password to
 * re-authorise with.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModelProviders
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.register.Register3PasswordFragment
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.phonecode.PhoneCodeRevolverAlertDialog
import de.brisarix.eConnect.viewmodels.MyUserViewModel
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.General
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.android.synthetic.main.activity_my_profile.*
import java.util.Date
import java.util.TimeZone

class MyProfileActivity : BaseActivity(), RestRequestHelperListener {

    private lateinit var mMyUserViewModel: MyUserViewModel
    lateinit var progressDialogHelper: ProgressDialogHelper
    /** The new password of a password save in flight; null for a profile save. */
    private var sentPassword: String? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * Normalises the entered phone number: a leading "00" becomes "+", a single leading "0"
     * is replaced by a country code picked in a dialog. Returns true while that dialog is open.
     */
    fun requestMobileNumberControll(): Boolean {
        // The edit's Editable is changed in place by delete and then set again, so "0049 171" ends
        // up as "+49 171".
        if (activity_my_profile_mobilenumber_edit.text.toString().startsWith("00")) {
            activity_my_profile_mobilenumber_edit.setText(activity_my_profile_mobilenumber_edit.text.delete(0, 2))
            activity_my_profile_mobilenumber_edit.setText("+${activity_my_profile_mobilenumber_edit.text}")
            return false
        } else if (activity_my_profile_mobilenumber_edit.text.toString().startsWith('0')) {
            // The dialog callback receives the picked code as it and swaps the leading 0 for it.
            // So "0171" with a picked "+49" becomes "+49171".
            PhoneCodeRevolverAlertDialog(this).changeMethod {
                activity_my_profile_mobilenumber_edit.setText(activity_my_profile_mobilenumber_edit.text.delete(0, 1))
                activity_my_profile_mobilenumber_edit.setText("$it${activity_my_profile_mobilenumber_edit.text}")
            }.show()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_profile)

        progressDialogHelper = ProgressDialogHelper(this)

        mMyUserViewModel = ViewModelProviders.of(this).get(MyUserViewModel::class.java)
        // The observer covers later reloads; the direct call below fills the fields at once from
        // the cached user.
        mMyUserViewModel.currentMyUser.observe(this) {
            myUserChanged(it)
        }

        myUserChanged(App.get().myUser)


        activity_my_profile_save_btn.setOnClickListener {

            // Checks run in this order: phone empty, first name, last name, phone format. Only the
            // first failing one is shown.
            val mobileNumber = activity_my_profile_mobilenumber_edit.text.toString()

            if (activity_my_profile_mobilenumber_edit.text.toString().isEmpty()) {
                with(AlertDialog.Builder(this)) {
                    setMessage(getString(R.string.phonenumber_not_empty))
                    setNeutralButton(R.string.close, null)
                    show()
                }
                return@setOnClickListener
            }

            if (activity_my_profile_firstname_edit.text.toString().isEmpty()) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.apply {
                    setMessage(getString(R.string.error_first_name))
                    setNeutralButton(R.string.close, null)
                }.show()
                return@setOnClickListener
            }
            if (activity_my_profile_lastname_edit.text.toString().isEmpty()) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.apply {
                    setMessage(getString(R.string.error_no_lastname))
                    setNeutralButton(R.string.close, null)
                }.show()
                return@setOnClickListener
            }
            // The regex accepts "+" with a non-zero digit, or a "0", followed by 3 to 14 digits or
            // spaces. For example, "+49 171 123" passes but "+0171" fails. A "00" number also
            // passes here and is turned into "+" just below.
            if ((!mobileNumber.startsWith("0") && !mobileNumber.startsWith("+")) || !mobileNumber.matches(Regex("^(\\+[1-9]|0)[0-9 ]{3,14}$"))) {
                AlertDialog.Builder(this)
                    .setMessage(R.string.phonenumber_invalid_format)
                    .setNeutralButton(R.string.close, null).show()
                return@setOnClickListener
            } else {
                // For a number with a single leading 0, a country-code dialog opens and nothing is
                // sent. The user has to press save again after picking. The phone sent is read
                // from the edit after normalisation, not from mobileNumber.
                if (!requestMobileNumberControll()) {
                    // Only name and phone are set, so the request carries just these general
                    // fields.
                    val myUser = MyUser()
                    myUser.my_User = My_User()
                    myUser.my_User?.general = General()
                    myUser.my_User?.general?.apply {
                        user_First_Name = activity_my_profile_firstname_edit.text.toString()
                        user_Last_Name = activity_my_profile_lastname_edit.text.toString()
                        user_Phone = activity_my_profile_mobilenumber_edit.text.toString()
                    }
                    progressDialogHelper.startLoading()
                    RestRequestHelper.putMyUser(myUser, this)
                }
            }

        }

        // Normalises the number whenever the field loses focus, the same way a save does.
        activity_my_profile_mobilenumber_edit.setOnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) {
                requestMobileNumberControll()
            }
        }

        activity_password_save_btn.setOnClickListener {

            // The old password is compared with the one held by the API client, not checked by the
            // server.
            if (App.get().bikeDataCloudApi.password.equals(activity_password_old_edit.text.toString()).not()) {
                AlertDialog.Builder(this).apply {
                    setMessage(getString(R.string.old_password_is_incorrect))
                    setPositiveButton(R.string.close, null)
                    create().show()
                }
                return@setOnClickListener
            }

            if (activity_password_new_edit.text.toString() != activity_password_new_again_edit.text.toString()) {
                AlertDialog.Builder(this).apply {
                    setMessage(R.string.the_entered_passwords_do_not_match)
                    setPositiveButton(R.string.close, null)
                    create().show()
                }
                return@setOnClickListener
            }

            // This validates the repeated entry, which the step above has already shown to equal
            // the new one.
            if (!Register3PasswordFragment.isPasswordValid(activity_password_new_again_edit.text.toString())) {
                AlertDialog.Builder(this).apply {
                    setMessage(R.string.false_password_format)
                    setPositiveButton(R.string.close, null)
                    create().show()
                }
                return@setOnClickListener
            }

            val myUser = MyUser()
            myUser.my_User = My_User()
            myUser.my_User?.general = General()
            myUser.my_User?.general?.apply {
                user_Password = activity_password_new_edit.text.toString()
            }
            // Must be set before the request, because requestMyUserDone reads it to re-authorise
            // with the new password.
            sentPassword = activity_password_new_edit.text.toString()
            progressDialogHelper.startLoading()
            RestRequestHelper.putMyUser(myUser, this)
        }
    }

    private fun myUserChanged(myUser: MyUser?) {
        activity_my_profile_lastname_edit.setText(myUser?.my_User?.general?.user_Last_Name)
        activity_my_profile_firstname_edit.setText(myUser?.my_User?.general?.user_First_Name)
        activity_my_profile_email_edit.setText(myUser?.my_User?.general?.username)
        activity_my_profile_mobilenumber_edit.setText(myUser?.my_User?.general?.user_Phone)

        // The registration date is only written when creation_Date_V2 is non-empty. Otherwise the
        // field keeps its previous text.
        if (myUser?.my_User?.general?.creation_Date_V2 != null && myUser.my_User?.general?.creation_Date_V2!!.isNotEmpty()) {
            // This sets UTC on the shared formatter itself, so the stored string is read as UTC
            // before being reformatted with dateTime.
            DateHelper.yearMonthDayTime.setTimeZone(TimeZone.getTimeZone("UTC"))
            val date: Date = DateHelper.yearMonthDayTime.parse(myUser.my_User?.general?.creation_Date_V2!!)
            activity_my_profile_registration_date_edit.setText(DateHelper.dateTime.format(date))
        }
    }

    /**
     * Runs after either save; re-authorises with the password just sent, or the current one after
     * a profile save, then reloads the user.
     */
    override fun requestMyUserDone() {
        progressDialogHelper.stopLoading()
        App.get()
            .authorizeBikeDataCloudApi(App.get().myUser.my_User?.general?.username, sentPassword ?: App.get().bikeDataCloudApi.password)
        // Cleared so that a later profile save falls back to the current password again.
        sentPassword = null
        // This reloads the user with no listener passed.
        RestRequestHelper.requestMyUser(null)
        AlertDialog.Builder(this).apply {
            setMessage(R.string.data_was_successfully_saved)
            setNeutralButton(R.string.close, null)
            show()
        }

    }

    /**
     * Only the progress dialog is stopped; no error is shown here.
     */
    override fun requestMyUserFail() {
        progressDialogHelper.stopLoading()
    }

}
