/*
 * Shows the activity_passwort_info layout and has no behaviour of its own.
 */
package de.brisarix.eConnect.activities

import android.os.Bundle
import de.brisarix.eConnect.R

class PasswortInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_passwort_info)
    }

}
