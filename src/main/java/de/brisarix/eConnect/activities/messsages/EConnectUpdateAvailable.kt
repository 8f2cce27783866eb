/*
 * Shows the eConnect-update message: it loads its layout and sets the header from the
 * MESSAGES_TEXT extra, with nothing else to handle.
 */
package de.brisarix.eConnect.activities.messsages

import android.os.Bundle
import android.widget.TextView
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.MessagesActivity

class EConnectUpdateAvailable : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_econnect_update_available)

        val headerText =
            intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)
        val textView =
            findViewById<TextView>(R.id.activity_econnect_update_available_header_txt)
        // If the extra is absent, the header is simply shown empty.
        textView.text = headerText
    }
}
