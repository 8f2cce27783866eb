/*
 * Displays a plain information message whose only content is the text passed under
 * MessagesActivity.MESSAGES_TEXT.
 */
package de.brisarix.eConnect.activities.messsages

import android.os.Bundle
import android.widget.TextView

import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.MessagesActivity

/**
 * Shows an information message with the passed text
 */
class InformationMessageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information_message)

        // If the extra is absent, getStringExtra returns null and the text view shows nothing.
        findViewById<TextView>(R.id.activity_information_message_txt).text = intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)
    }
}
