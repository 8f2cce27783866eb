/*
 * Shows the low-charge details layout, with a header taken from the MESSAGES_TEXT extra of the
 * launching intent.
 */
package de.brisarix.eConnect.activities.messsages

import android.os.Bundle
import android.widget.TextView

import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.MessagesActivity

/**
 * Details information about low charging
 */
class LowChargeActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_low_charge)

        // The header is the only view filled in code; all other content comes from the layout.
        findViewById<TextView>(R.id.activity_low_charge_header_txt).text = intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)
    }
}
