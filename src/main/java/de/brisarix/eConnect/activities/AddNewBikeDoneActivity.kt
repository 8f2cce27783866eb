/*
 * Shows the outcome of adding a bike. It reads a picture URL and a registration code from the
 * launching intent, loads the picture with Picasso, and writes the code after a localized label.
 * The continue button closes the screen.
 */
package de.brisarix.eConnect.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.squareup.picasso.Picasso
import de.brisarix.eConnect.R

/**
 * Shows the picture and registration code of a newly added bike
 */
class AddNewBikeDoneActivity : BaseActivity() {
    /**
     * Keys for the intent extras read in onCreate. Callers must put their extras under these
     * constant values.
     */
    companion object {
        val BIKE_PICTURE_URL = "BIKE_ICC_ID"
        val REGISTRATION_CODE = "REGISTRATION_CODE"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_bike_done)

        val bikePictureUrl: String? = intent.getStringExtra(BIKE_PICTURE_URL)
        val registrationCode = intent.getStringExtra(REGISTRATION_CODE)

        val bikePicture = findViewById<ImageView>(R.id.activity_add_new_bike_done_bike_picture)
        // Picasso loads the image in the background and sets it on the view once it arrives.
        Picasso.get()
                .load(bikePictureUrl)
                .into(bikePicture)

        val registrationCodeTxt = findViewById<TextView>(R.id.activity_add_new_bike_done_registration_code_txt)
        // For a label "Registration code" and the extra "AB12", this shows "Registration code:
        // AB12". A missing extra appears as "null" through string templating.
        registrationCodeTxt.text = "${getString(R.string.registration_code)}: $registrationCode"

        val continueButton = findViewById<AppCompatButton>(R.id.activity_add_new_bike_done_continue_btn)
        continueButton.setOnClickListener {
            // Finish this activity
            finish()
        }
    }
}
