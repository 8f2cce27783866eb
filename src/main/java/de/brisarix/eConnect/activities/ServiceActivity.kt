/*
 * Collects a bike and a subject from two list dialogs plus free text, then hands a composed
 * support e-mail to whichever app handles ACTION_SEND. The two nested dialog fragments write their
 * choice into selectedBike and selectedSubject on the hosting activity and update the matching
 * labels. The continue handler reads those fields, validates them and builds the mail body.
 * Choosing a subject clears the bike, and the bike list depends on the current subject, so the
 * bike is meant to be picked after the subject.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment

import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class ServiceActivity : BaseActivity() {

    /**
     * Set by BikeChoiceDialogFragment and cleared whenever a subject is picked; a null here makes
     * the continue handler build the bikeless mail body.
     */
    var selectedBike: My_Info? = null
    /**
     * Holds the displayed subject text itself, not an index, so subjects are identified by
     * comparing against string resources; it also becomes the mail subject.
     */
    var selectedSubject: String? = null

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through
     * ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(de.brisarix.eConnect.R.layout.activity_service)

        // Register bike choice function item
        val btnChoiceListener = View.OnClickListener {
            // The image, label and selector arrow share this listener, so a tap on any of them
            // opens the same bike list.
            BikeChoiceDialogFragment().show(supportFragmentManager, "fragment_bikechoice")
        }

        val btnChoiceImage = findViewById<ImageView>(de.brisarix.eConnect.R.id.activity_service_bike_choice_img)
        btnChoiceImage.setOnClickListener(btnChoiceListener)

        val btnChoiceTxt = findViewById<TextView>(de.brisarix.eConnect.R.id.activity_service_bike_choice_text)
        btnChoiceTxt.setOnClickListener(btnChoiceListener)

        val btnChoiceSelector = findViewById<ImageView>(de.brisarix.eConnect.R.id.activity_service_bike_choice_selector)
        btnChoiceSelector.setOnClickListener(btnChoiceListener)

        // Register subject function item
        val btnSubjectListener = View.OnClickListener {
            SubjectSeletionDialogFragment().show(supportFragmentManager, "fragment_subject")
        }

        val btnSubjectImage = findViewById<ImageView>(de.brisarix.eConnect.R.id.activity_service_subject_img)
        btnSubjectImage.setOnClickListener(btnSubjectListener)

        val btnSubjectTxt = findViewById<TextView>(de.brisarix.eConnect.R.id.activity_service_subject_text)
        btnSubjectTxt.setOnClickListener(btnSubjectListener)

        val btnSubjectSelector = findViewById<ImageView>(de.brisarix.eConnect.R.id.activity_service_subject_selector)
        btnSubjectSelector.setOnClickListener(btnSubjectListener)

        // Register sign number function
        val displaySignTxt = findViewById<TextView>(de.brisarix.eConnect.R.id.activity_service_sign_number_display_txt)
        // Starts at 0 because the field is empty on creation; afterTextChanged keeps it in step,
        // e.g. typing "Hello" shows 5/500.
        displaySignTxt.text = getString(de.brisarix.eConnect.R.string.number_of_signs) + " 0/500"

        val customTxtEdit = findViewById<EditText>(de.brisarix.eConnect.R.id.activity_service_custom_text_edit)
        customTxtEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    displaySignTxt.text = getString(de.brisarix.eConnect.R.string.number_of_signs) + " " + s.length + "/500"
                } else {
                    displaySignTxt.text = getString(de.brisarix.eConnect.R.string.number_of_signs) + " 0/500"
                }
            }

            // Only afterTextChanged is used; this and onTextChanged are required by TextWatcher
            // and do nothing.
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {

            }

        })

        // Click continue button
        val btnContinue = findViewById<AppCompatButton>(de.brisarix.eConnect.R.id.activity_service_continue_btn)
        btnContinue.setOnClickListener {

            val myUser = App.get().myUser.my_User
            // general may be null; the bike template substitutes "-" for a missing username, while
            // the plain body concatenates the nullable values directly.
            val general = myUser?.general

            // The two account-related subjects may be sent without a bike; any other case needs
            // both a bike and a subject. A null subject equals neither resource string and so also
            // shows the alert.
            if(selectedSubject != getString(de.brisarix.eConnect.R.string.add_new_bike) &&
                selectedSubject != getString(de.brisarix.eConnect.R.string.registration_account) &&
                (selectedBike == null || selectedSubject == null)) {
                AlertDialog.Builder(this)

                    .setMessage(de.brisarix.eConnect.R.string.please_fill_out)
                    .show()
                return@setOnClickListener
            }

            // start mail intent
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("service@support.example"))
            // Validation guarantees selectedSubject is non-null at this point.
            intent.putExtra(Intent.EXTRA_SUBJECT, selectedSubject)

            // A null bike gets here only with the two exempt subjects, since the "-" entry that
            // clears the bike is offered only for the add-new-bike subject.
            if(selectedBike == null) {

                intent.putExtra(Intent.EXTRA_TEXT, getString(de.brisarix.eConnect.R.string.service_mail_content_dear) + "\n\n"
                        + findViewById<EditText>(de.brisarix.eConnect.R.id.activity_service_custom_text_edit).text + "\n\n"
                        + getString(de.brisarix.eConnect.R.string.e_mail) + ": " + general?.username + "\n\n"
                        + getString(de.brisarix.eConnect.R.string.service_mail_greetings) + "\n"
                        + general?.user_First_Name)
            } else {
                val mailTxt = findViewById<EditText>(de.brisarix.eConnect.R.id.activity_service_custom_text_edit).text
                // The localized template carries placeholders that are filled from the user and
                // bike data below.
                var mailContent = getString(de.brisarix.eConnect.R.string.service_mail_bike_content)
                // Each placeholder in the template is replaced case-sensitively. A missing username
                // or bike field is written as "-".
                mailContent = mailContent.replace("DATA_USERNAME", general?.username ?: "-", false)
                mailContent = mailContent.replace("DATA_ICCID", selectedBike?.OBU?.static?.iccid ?: "-", false)
                mailContent = mailContent.replace("DATA_RAHMENZEICHNUNGSNUMMER", selectedBike?.BIKE?.static?.rahmen_drawing_id ?: "-", false)
                mailContent = mailContent.replace("DATA_SERIAL_NO", selectedBike?.BIKE?.static?.rahmen_serialno ?: "-", false)

                // Unlike the other text, this salutation is a fixed literal rather than a string
                // resource.
                intent.putExtra(Intent.EXTRA_TEXT, "Sehr geehrtes eConnect Service-Team,\n\n" + mailTxt + "\n\n" + mailContent + "\n\n"
                        + getString(de.brisarix.eConnect.R.string.service_mail_greetings) + "\n"
                        + general?.user_First_Name)
            }

            // If no installed app can handle the intent, the tap does nothing and no message is
            // shown.
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        }
    }

    /**
     * Lists the bike names from App.get().myInfo; must be shown from a ServiceActivity because the
     * click handler casts its activity to one.
     */
    class BikeChoiceDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)
            val bikeNames = ArrayList<String?>()
            val myInfos = ArrayList<My_Info>()

            // Without any bike data, the dialog shows a single "no bikes found" entry whose click
            // does nothing and leaves selectedBike unchanged.
            App.get().myInfo ?: run {
                bikeNames.add(getString(de.brisarix.eConnect.R.string.no_bikes_found))

                val name: Array<String?> = arrayOfNulls(bikeNames.size)

                for (index in 0 until name.size) {
                    name[index] = bikeNames[index]
                }

                builder.setItems(name) { _, _ -> }

                return builder.create()
            }

            // bikeNames and myInfos are filled in the same order, so a list index maps straight to
            // its My_Info. If my_Info is null or empty, the dialog has no items.
            App.get().myInfo.my_Info?.let {
                for (myInfo in it) {
                    val info = myInfo.value
                    bikeNames.add(info.BIKE.static.name)
                    myInfos.add(info)
                }
                // A trailing "-" entry lets the user pick no bike
                if(myInfos.isNotEmpty() && (activity as ServiceActivity).selectedSubject == activity?.getString(de.brisarix.eConnect.R.string.add_new_bike)) bikeNames.add("-")
            }

            val name: Array<String?> = arrayOfNulls(bikeNames.size)

            for (index in 0 until name.size) {
                name[index] = bikeNames[index]
            }

            // An index equal to myInfos.size can only be the trailing "-" entry. Example: two
            // bikes with the add-new-bike subject give names A, B, "-"; which = 2 equals the size,
            // so the bike is cleared and the label shows "-".
            builder.setItems(name) { _, which ->
                if(myInfos.size == which) {
                    (activity as ServiceActivity).selectedBike = null
                } else {
                    (activity as ServiceActivity).selectedBike = myInfos[which]
                }
                activity?.findViewById<TextView>(de.brisarix.eConnect.R.id.activity_service_bike_choice_text)?.text = bikeNames[which]
            }

            return builder.create()
        }
    }

    /**
     * Offers a fixed list of subject texts and, like the bike dialog, relies on being hosted by a
     * ServiceActivity.
     */
    class SubjectSeletionDialogFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)
            val subjects = arrayOf(
                activity?.getString(de.brisarix.eConnect.R.string.registration_account),
                activity?.getString(de.brisarix.eConnect.R.string.add_new_bike),
                activity?.getString(de.brisarix.eConnect.R.string.routerecording),
                activity?.getString(de.brisarix.eConnect.R.string.crash_function_messaging),
                activity?.getString(de.brisarix.eConnect.R.string.live_tracking),
                activity?.getString(de.brisarix.eConnect.R.string.messaging),
                activity?.getString(de.brisarix.eConnect.R.string.bluetooth_key),
                )
            builder.setItems(subjects) { _, which ->
                (activity as ServiceActivity).selectedSubject = subjects[which]
                activity?.findViewById<TextView>(de.brisarix.eConnect.R.id.activity_service_subject_text)?.text = subjects[which]
                (activity as ServiceActivity).selectedBike = null
                activity?.findViewById<TextView>(de.brisarix.eConnect.R.id.activity_service_bike_choice_text)?.text = getString(de.brisarix.eConnect.R.string.bike_choice)
            }

            return builder.create()
        }
    }
}
