/*
 * Shows a menu of three buttons, each opening one further screen through an explicit intent. The
 * menu does not finish itself when a button opens its screen.
 */
package de.brisarix.eConnect.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import de.brisarix.eConnect.R

/**
 * Opened from the dashboard menu; leads to the screens that only the settings reach.
 */
class SettingsOverviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The three button ids below must be in this layout, or findViewById returns null and
        // setting the listener throws.
        setContentView(R.layout.activity_settings_overview)

        findViewById<Button>(R.id.activity_settings_overview_emergency_settings_btn).setOnClickListener {
            startActivity(Intent(this, EmergencySettingsActivity::class.java))
        }
        findViewById<Button>(R.id.activity_settings_overview_service_btn).setOnClickListener {
            startActivity(Intent(this, ServiceActivity::class.java))
        }
        findViewById<Button>(R.id.activity_settings_overview_about_btn).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
    }
}
