/*
 * Lets the user set a new password by e-mail address, checks the input locally, then sends a reset
 * request to the server. The request is a MyUser wrapping a My_User whose reset_Password holds the
 * e-mail, the device language code and the password. The activity passes itself as listener to
 * RestRequestHelper.requestForgotPassword and handles the outcome in its requestMyUserDone and
 * requestMyUserFail overrides. Both callbacks stop the loading spinner that starts right after the
 * request is sent. On success it opens the finish screen and closes itself; on failure it shows an
 * error dialog and stays open.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.widget.AppCompatButton

import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.register.Register3PasswordFragment
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Reset_Password

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Locale

/**
 * Activity for password reset
 */
class ForgotPasswordActivity : BaseActivity(), RestRequestHelperListener {

    /**
     * Created once in onCreate, started after each send and stopped in both result callbacks.
     */
    private var mLoadingSpinner: ProgressDialogHelper? = null

    /**
     * Wraps the base context with ViewPump so the layout inflated in onCreate goes through
     * ViewPump's inflation handling.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgot_password)

        mLoadingSpinner = ProgressDialogHelper(this)

        findViewById<ImageButton>(R.id.activity_forgot_password_password_info_btn).setOnClickListener {
            val intent = Intent(this, PasswortInfoActivity::class.java)
            startActivity(intent)
        }

        // The match check runs first, so a mismatch shows only that message. The format check then
        // reads the repeated field, which equals the first at that point. Each failing check shows
        // a dialog and returns before any request is built.
        findViewById<AppCompatButton>(R.id.activity_forgot_password_send_btn).setOnClickListener {
            //validate the newly entered passwords
            if (findViewById<EditText>(R.id.activity_forgot_password_password_ed).text.toString() != findViewById<EditText>(R.id.activity_forgot_password_password_repead_ed).text.toString()) {
                // show message
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.the_entered_passwords_do_not_match)
                builder.setPositiveButton(R.string.close, null)
                builder.create().show()
                return@setOnClickListener
            } else if (Register3PasswordFragment.isPasswordValid(findViewById<EditText>(R.id.activity_forgot_password_password_repead_ed).text.toString()) == false) {
                // The entered password is not valid
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.false_password_format)
                builder.setPositiveButton(R.string.close, null)
                builder.create().show()
                return@setOnClickListener
            }

            //save the newly entered passwords in the myUser class and reset it on the server
            val myUser = MyUser(My_User())
            // The repeated field is sent as the password, which is safe to do because the check
            // above proved it equals the first. Locale.getDefault().language gives a lowercase
            // code such as "de" on a German device. The e-mail is sent as typed, without any check
            // here.
            myUser.my_User!!.reset_Password = Reset_Password(
                    findViewById<EditText>(R.id.activity_forgot_pass_email_ed).text.toString(),
                    Locale.getDefault().language,
                    findViewById<EditText>(R.id.activity_forgot_password_password_repead_ed).text.toString())
            // The request goes out before the spinner starts, and the result arrives through the
            // listener overrides below.
            RestRequestHelper.requestForgotPassword(myUser, this)

            // show loading spinner
            mLoadingSpinner?.startLoading()

        }


    }


    /**
     * when the password was send successfully to the server
     */
    override fun requestMyUserDone() {
        // hide loading spinner
        mLoadingSpinner?.stopLoading()

        // start complete screen
        val intent = Intent(this, ForgotPasswordFinishActivity::class.java)
        startActivity(intent)
        // Closing this activity takes the form off the back stack, so Back from the finish screen
        // does not return to it.
        finish()
    }

    /**
     * when the password was not send successfully
     */
    override fun requestMyUserFail() {
        // hide loading spinner
        mLoadingSpinner?.stopLoading()

        // show failed message
        var alertDialog: AlertDialog? = null
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.universal_webservice_error))
        builder.setPositiveButton(R.string.close) { dialog, which -> alertDialog?.dismiss() }
        // The button lambda reads alertDialog only when clicked, and by then it holds the dialog
        // returned by show().
        alertDialog = builder.show()
    }

}
