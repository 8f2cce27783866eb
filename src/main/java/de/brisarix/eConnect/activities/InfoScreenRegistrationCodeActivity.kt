package de.brisarix.eConnect.activities

import android.os.Bundle

import de.brisarix.eConnect.R

/**
 * This activity shows to the user a info message.
 */
class InfoScreenRegistrationCodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The message comes entirely from the layout; this screen has no logic.
        setContentView(R.layout.activity_info_screen_registration_code)


    }

}
