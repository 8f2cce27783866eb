/*
 * Final password step of the account registration wizard: it reads the user object held by the
 * hosting RegisterAccountActivity, checks the two legal switches and the password pair, and on
 * success fills in password, legal consent and device locale before sending the user through
 * RestRequestHelper.registerUser. The fragment passes itself as the listener, so the outcome comes
 * back through registrationDone, which stops the spinner and moves the wizard on, or
 * registrationFailed, which stops it and shows an error. The spinner helper is built at the end of
 * onCreateView, before any click can reach it. Side links open the legal URLs from the app
 * settings in a web view.
 */
package de.brisarix.eConnect.fragments.register

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.PasswortInfoActivity
import de.brisarix.eConnect.activities.RegisterAccountActivity
import de.brisarix.eConnect.activities.WebViewActivity
import de.brisarix.eConnect.rest.RestRegisterRequestHelperListener
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.Legal

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * The host must be a RegisterAccountActivity, because onCreateView casts to it without a check.
 */
class Register3PasswordFragment : Fragment(), RestRegisterRequestHelperListener {
    private var mLoadingSpinner: ProgressDialogHelper? = null
    /**
     * Taken from the activity in onCreateView; the continue handler writes password, legal data
     * and locale into it.
     */
    var regUser: MyUser? = null

    companion object {
        val TAG = Register3PasswordFragment::class.java.name
        /**
         * Needs at least one letter A to Z, at least one digit and at least eight characters in
         * all, so "Secret12" passes while "secret12" (no capital) and "Secret1" (seven characters)
         * fail.
         */
        val PASSWORD_REGEX = "^(?=.*[A-Z])(?=.*\\d).{8,}$".toRegex()

        fun isPasswordValid(pswd: String): Boolean {
            // matchEntire gives null when the whole string does not match, which yields false; on
            // a match the groups always hold group 0, so the result is true.
            return PASSWORD_REGEX.matchEntire(pswd)?.groups?.isNotEmpty() ?: false
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register3_password, container, false)

        regUser = (activity as RegisterAccountActivity).regUserData

        val passwordEd: EditText = view.findViewById(R.id.fragment_register_password_password_ed)
        val passwordRepeatEd: EditText = view.findViewById(R.id.fragment_register_password_password_repead_ed)
        val privacySwitch: SwitchCompat = view.findViewById(R.id.fragment_register_password_privacy_switch)
        val disclaimerSwitch: SwitchCompat = view.findViewById(R.id.fragment_register_password_disclaimer_switch)

        view.findViewById<Button>(R.id.fragment_register_password_continue).setOnClickListener {

            // Checks run in a fixed order and only the first failing one shows its dialog, so
            // legal consent is demanded before the password is even looked at.
            if (!privacySwitch.isChecked && !disclaimerSwitch.isChecked) {
                val builder1 = AlertDialog.Builder(activity)
                builder1.setMessage(R.string.please_confirm_the_privacy_policy_and_disclaimer_to_continue)
                builder1.setPositiveButton(R.string.close, null)
                builder1.create().show()
            } else if (!privacySwitch.isChecked) {
                val builder1 = AlertDialog.Builder(activity)
                builder1.setMessage(R.string.please_confirm_the_privacy_policy_to_continue)
                builder1.setPositiveButton(R.string.close, null)
                builder1.create().show()
            } else if (!disclaimerSwitch.isChecked) {
                val builder1 = AlertDialog.Builder(activity)
                builder1.setMessage(R.string.please_confirm_the_disclaimer_to_continue)
                builder1.setPositiveButton(R.string.close, null)
                builder1.create().show()
            } else if (passwordEd.text.isEmpty()) {
                val builder1 = AlertDialog.Builder(activity)
                builder1.setMessage(R.string.no_password_was_entered)
                builder1.setPositiveButton(R.string.close, null)
                builder1.create().show()
            } else if (passwordEd.text.toString() != passwordRepeatEd.text.toString()) {
                val builder1 = AlertDialog.Builder(activity)
                builder1.setMessage(R.string.the_entered_passwords_do_not_match)
                builder1.setPositiveButton(R.string.close, null)
                builder1.create().show()
            } else if (!isPasswordValid(passwordEd.text.toString())) {
                val builder1 = AlertDialog.Builder(activity)
                builder1.setMessage(R.string.false_password_format)
                builder1.setPositiveButton(R.string.close, null)
                builder1.create().show()
            } else {
                val activity = activity
                if (activity is RegisterAccountActivity) {

                    // The safe calls skip these writes silently if my_User or general is null.
                    regUser?.my_User?.general?.user_Password = passwordEd.text.toString()

                    regUser?.my_User?.legal = Legal(1,null,1,null)

                    mLoadingSpinner?.startLoading()


                    // Language and country come from the device locale, for example "de" and "DE"
                    // on a German device in Germany.
                    regUser?.my_User?.general?.user_Language = Locale.getDefault().language
                    regUser?.my_User?.general?.user_Country = Locale.getDefault().country

                    Log.d(TAG,"Send registration")

                    // Throws if regUser is null; the fragment is passed as the listener that
                    // receives registrationDone or registrationFailed.
                    RestRequestHelper.registerUser(regUser!!, this@Register3PasswordFragment)
                }
            }
        }

        view.findViewById<Button>(R.id.fragment_register_password_cancel).setOnClickListener{
            activity?.finish()
        }

        view.findViewById<View>(R.id.fragment_register_password_privacy_text).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(WebViewActivity.WEB_VIEW_ACTIVITY_URL, App.get().getAppAdjust().app_adjust.legal.privacy_Policy_URL)
            activity?.startActivity(intent)
        }

        view.findViewById<View>(R.id.fragment_register_password_disclaimer_text).setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(WebViewActivity.WEB_VIEW_ACTIVITY_URL, App.get().getAppAdjust().app_adjust.legal.disclaimer_URL)
            activity?.startActivity(intent)
        }

        view.findViewById<ImageButton>(R.id.fragment_register_password_password_info_btn).setOnClickListener {
            activity?.startActivity(Intent(context, PasswortInfoActivity::class.java))
        }

        // Built here rather than in onStart, since the continue handler needs it and clicks can
        // only come after the view is returned.
        mLoadingSpinner = ProgressDialogHelper(activity!!)

        return view
    }

    override fun registrationDone() {
        mLoadingSpinner?.stopLoading()
        // The user may have left the wizard while the request ran; then there is no page to go on.
        (activity as? RegisterAccountActivity)?.nextItem()
    }

    override fun registrationFailed() {
        mLoadingSpinner?.stopLoading()

        // If the fragment is no longer attached there is no context, so the error dialog is
        // skipped.
        val builder = AlertDialog.Builder(context ?: return)
        builder.setMessage(R.string.universal_webservice_error).show()
    }

    /**
     * Returns the SHA-256 digest of the string's UTF-8 bytes, encoded as Base64.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun hash256(data: String): String {
        val bytes = data.toByteArray()
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        return bytesToBase64(digest)
    }

    fun bytesToBase64(bytes: ByteArray): String {
        // With DEFAULT flags the 32-byte digest becomes 44 characters followed by a line break.
        return String(Base64.encode(bytes, Base64.DEFAULT))
    }
}
