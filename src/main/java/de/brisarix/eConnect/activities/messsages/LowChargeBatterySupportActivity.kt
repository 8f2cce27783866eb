/*
 * Shows the battery-support details layout, with a header taken from the MESSAGES_TEXT extra of
 * the launching intent.
 */
package de.brisarix.eConnect.activities.messsages

import android.os.Bundle
import android.widget.TextView

import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.MessagesActivity

/**
 * Details information about the support
 */
class LowChargeBatterySupportActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_low_charge_battery_support)

        // The header is the only view set in code; a missing extra leaves it empty because
        // getStringExtra returns null.
        findViewById<TextView>(R.id.activity_low_charge_battery_support_header_txt).text = intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)
    }
}
