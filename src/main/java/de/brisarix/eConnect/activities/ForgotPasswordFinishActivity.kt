package de.brisarix.eConnect.activities

import android.os.Bundle

import androidx.appcompat.widget.AppCompatButton

import de.brisarix.eConnect.R

/**
 * Password resend dialog after the user was send successfully to the server
 */
class ForgotPasswordFinishActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forgot_password_finish)

        // This button reuses the reset form's send button id; here it only closes this screen.
        findViewById<AppCompatButton>(R.id.activity_forgot_password_send_btn).setOnClickListener {
            this@ForgotPasswordFinishActivity.finish()
        }
    }

}
