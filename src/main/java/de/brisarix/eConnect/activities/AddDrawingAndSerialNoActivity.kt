/*
 * Second step of adding a bike: the user types a frame drawing id and a serial number. Both are
 * normalized as typed and checked against regexes, and the add button is enabled only while both
 * match. A click chains three requests through RestRequestHelper callbacks: the bike is put to the
 * account with the registration code as its hash, then the drawing id and serial are sent for
 * bikeIccid, then my info is reloaded and AddNewBikeDoneActivity is started. Each failure callback
 * stops the loading dialog, and a failed put also shows a message. Back navigation and a logout
 * button depend on the loaded my info.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestAddAssetsInfo
import de.brisarix.eConnect.rest.RestAddBikeListener
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.LogoutHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyoemAsset
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.My_Assets
import de.quavobex.android.connectedbike.bikedatacloud.models.myoemasset.Myoem_asset

/**
 * Passes itself as the listener to each RestRequestHelper call, so the overrides below run as the
 * steps of one chain started by the add button.
 */
class AddDrawingAndSerialNoActivity : BaseActivity(), RestAddAssetsInfo, RestAddBikeListener, RestRequestHelperListener {

    /**
     * Current bike iccid
     */
    var bikeIccid: String? = null
    /**
     * Current bike name
     */
    var bikeName: String? = null

    /**
     * Progress dialog
     */
    lateinit var progressDialogHelper: ProgressDialogHelper

    /**
     * Read from the intent under AddNewBikeDoneActivity.REGISTRATION_CODE. It becomes the asset
     * hash of the put request and is passed on to AddNewBikeDoneActivity unchanged.
     */
    var registrationCode:String?=null

    /**
     * Runs on every resume. When no my_Info is loaded, the logout button is shown; its click shows
     * the progress bar and calls LogoutHelper.logout.
     */
    override fun onResume() {
        super.onResume()
        if (App.get().myInfo?.my_Info == null) {
            findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_logout_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_logout_btn).setOnClickListener {
                findViewById<ProgressBar>(R.id.activity_add_drawing_and_serial_no_progress).visibility = View.VISIBLE
                LogoutHelper.logout(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_add_drawing_and_serial_no_activity)

        progressDialogHelper = ProgressDialogHelper(this)
        // bikeIccid must be present in the intent, because requestPutBikeDone unwraps it with !!
        // and throws if it is null.
        bikeIccid = intent.getStringExtra(BIKE_ICC_ID)
        bikeName = intent.getStringExtra(BIKE_NAME)
        registrationCode = intent.getStringExtra(AddNewBikeDoneActivity.REGISTRATION_CODE)
        // fixInput runs first. If it rewrote the text, setText fires this watcher again, so this
        // pass does nothing and the nested pass validates the normalized text. A valid drawing
        // enables the button only if the serial also matches; an invalid one shows the drawing
        // error and disables the button. Example: HT12AB34 matches, as H, then T, then six
        // capitals or digits.
        findViewById<EditText>(R.id.activity_add_drawing_and_serial_no_enter_drawing_id_edt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (!fixInput(findViewById(R.id.activity_add_drawing_and_serial_no_enter_drawing_id_edt))) {
                    val drawing = editable?.toString()
                    val serial = findViewById<EditText>(R.id.activity_add_drawing_and_serial_no_enter_serial_no_edt).text

                    if (drawing != null && drawing.matches(CODE_PATTERN_FRAME_DRAWING.toRegex())) {
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled = serial != null && serial.matches(CODE_PATTERN_FRAME_SERIAL.toRegex())
                    } else {
                        findViewById<TextView>(R.id.activity_add_drawing_and_serial_no_error_txt).setText(getString(R.string.frame_drawing_pattern_no_match))
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled = false
                    }
                    // Only when both fields are valid does the button get the accent colours and
                    // the error text get cleared, so an error message stays until both match.
                    if (findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled) {
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).setBackgroundColor(resources.getColor(R.color.colorAccent))
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).setTextColor(resources.getColor(R.color.colorPrimaryLight))
                        findViewById<TextView>(R.id.activity_add_drawing_and_serial_no_error_txt).setText("")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // Mirrors the drawing watcher with the roles swapped. For example, #A1B2 passes, while #
        // alone or A1B2 without the # fails and shows the serial error.
        findViewById<EditText>(R.id.activity_add_drawing_and_serial_no_enter_serial_no_edt).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (!fixInput(findViewById(R.id.activity_add_drawing_and_serial_no_enter_serial_no_edt))) {
                    val serial = editable?.toString()
                    val drawing = findViewById<EditText>(R.id.activity_add_drawing_and_serial_no_enter_drawing_id_edt).text

                    if (serial != null && serial.matches(CODE_PATTERN_FRAME_SERIAL.toRegex())) {
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled = drawing != null && drawing.matches(CODE_PATTERN_FRAME_DRAWING.toRegex())
                    } else {
                        findViewById<TextView>(R.id.activity_add_drawing_and_serial_no_error_txt).setText(getString(R.string.frame_serial_pattern_no_match))
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled = false
                    }
                    if (findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled) {
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).setBackgroundColor(resources.getColor(R.color.colorAccent))
                        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).setTextColor(resources.getColor(R.color.colorPrimaryLight))
                        findViewById<TextView>(R.id.activity_add_drawing_and_serial_no_error_txt).setText("")
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        // The loading dialog started here stays up until a failure callback or requestMyInfoDone
        // stops it. Only the registration code and bike name go out in this request; the drawing
        // and serial follow in requestPutBikeDone.
        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).setOnClickListener {
            progressDialogHelper.startLoading()
            val bike = MyAssets()
            bike.my_Assets = My_Assets()
            bike.my_Assets?.asset_Hash = registrationCode
            bike.my_Assets?.asset_Name = bikeName
            RestRequestHelper.requestPutBikeToAccount(bike, this)
        }
        // Starts disabled, so the form cannot be sent until both watchers have seen valid input.
        findViewById<Button>(R.id.activity_add_drawing_and_serial_no_bike_add_btn).isEnabled = false

        // A single listener serves both info buttons, so each opens the same
        // AddDrawingAndSerialNoInfoActivity.
        val listener = View.OnClickListener {
            startActivity(Intent(this, AddDrawingAndSerialNoInfoActivity::class.java))
        }

        findViewById<ImageButton>(R.id.activity_add_drawing_and_serial_no_show_info_drawing_id_btn).setOnClickListener(listener)
        findViewById<ImageButton>(R.id.activity_add_drawing_and_serial_no_show_info_serial_no_btn).setOnClickListener(listener)
    }

    /**
     * Method is called after [RestRequestHelper.addAssetInfo] call was successful;
     * Loads the current my info data
     *
     * @see RestRequestHelper.addAssetInfo
     */
    override fun addAssetsInfoDone() {
        // The result comes back to requestMyInfoDone or requestMyInfoFailed, and both of these end
        // the loading started by the add button.
        RestRequestHelper.requestMyInfo(this, null)
    }

    /**
     * Method is called after [RestRequestHelper.addAssetInfo] call failed.
     *
     * @see RestRequestHelper.addAssetInfo
     */
    override fun addAssetsInfoFail() {
        progressDialogHelper.stopLoading()
    }

    /**
     * Method is called after [RestRequestHelper.requestMyInfo] call failed;
     * Stops the loading dialog, does not start the next activity
     *
     * @see RestRequestHelper.requestMyInfo
     */
    override fun requestMyInfoFailed() {
        progressDialogHelper.stopLoading()
    }

    /**
     * Method is called after [RestRequestHelper.requestMyInfo] call was successful;
     * Starts [AddNewBikeDoneActivity] with the bike picture and the registration code
     *
     * @param value the new [MyInfo]
     * @see RestRequestHelper.requestMyInfo
     */
    override fun requestMyInfoDone(value: MyInfo?) {
        // Loading is stopped before the null check, so a null value ends the chain without
        // navigating and leaves the user on this form. The picture URL is looked up in
        // App.get().myInfo by bikeIccid rather than in value; any null link in that chain puts a
        // null extra.
        progressDialogHelper.stopLoading()
        value?.let {
            val intent = Intent(this, AddNewBikeDoneActivity::class.java)
            intent.putExtra(AddNewBikeDoneActivity.BIKE_PICTURE_URL, App.get().myInfo?.my_Info?.get(bikeIccid)?.BIKE?.static?.bike_picture)
            intent.putExtra(AddNewBikeDoneActivity.REGISTRATION_CODE, registrationCode)
            startActivity(intent)
            // finish removes this form, so back from the done screen does not return to it.
            finish()
        }
    }

    /**
     * Method is called after [RestRequestHelper.requestPutBikeToAccount] call was successful;
     * Sends the frame drawing id and the serial number of the bike
     *
     * @see RestRequestHelper.requestPutBikeToAccount
     */
    override fun requestPutBikeDone(iccid: String?) {
        // The iccid argument is not used; the asset info is keyed by bikeIccid from the intent.
        // Both fields are read as currently shown, which fixInput keeps uppercased and free of
        // spaces.
        val myoemAsset = MyoemAsset(Myoem_asset(bikeIccid!!, findViewById<EditText>(R.id.activity_add_drawing_and_serial_no_enter_drawing_id_edt).text.toString(), findViewById<EditText>(R.id.activity_add_drawing_and_serial_no_enter_serial_no_edt).text.toString()))
        RestRequestHelper.addAssetInfo(myoemAsset, this)
    }

    /**
     * Method is called after [RestRequestHelper.requestPutBikeToAccount] call failed
     *
     * @see RestRequestHelper.requestPutBikeToAccount
     */
    override fun requestPutBikeFailed() {
        // Any put failure is reported as the bike already belonging to an account, whatever the
        // cause. The close button only dismisses the dialog.
        Log.w(TAG, "requestPutBikeFailed")
        progressDialogHelper.stopLoading()
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.bike_already_added_to_an_account))
                .setNeutralButton(R.string.close, null).show()
    }

    /**
     * If user has a bike then he was able to go back
     */
    override fun onBackPressed() {
        //if user has not added a bike yet don't let him go back
        if (App.get().myInfo != null && App.get().myInfo?.my_Info != null && App.get().myInfo?.my_Info!!.isNotEmpty()) {
            // A non-empty my_Info counts as having a bike. Without one, back gets no reaction at
            // all, not even a message.
            super.onBackPressed()
        }
    }

    companion object {
        private val TAG = AddDrawingAndSerialNoActivity::class.java.name
        /**
         * Drawing id pattern: H, one of T B Y A C, six capitals or digits, then any run of
         * capitals, digits, minus, plus, slash or backslash. fixInput uppercases the input before
         * it is matched, so typing in lower case still passes.
         */
        val CODE_PATTERN_FRAME_DRAWING = "^H[TBYAC][A-Z0-9]{6}[A-Z\\-0-9+\\/\\\\]*\$"
        /**
         * Serial pattern: # then one or more capitals or digits. The # is required, and fixInput
         * does not add it.
         */
        val CODE_PATTERN_FRAME_SERIAL = "^#[A-Z0-9]+\$"

        /**
         * Intent extra keys read in onCreate for the bike iccid and the bike name.
         */
        val BIKE_ICC_ID = "BIKE_ICC_ID"
        var BIKE_NAME = "BIKE_NAME"
    }

    /**
     * Uppercases the field, trims it and removes every space. It returns true when it had to
     * rewrite the text, e.g. ht 12 becomes HT12; the setText call then re-enters the caller's
     * watcher, which validates the new text. When nothing changed, it returns false and moves a
     * cursor sitting at position 0, as it can after setText, to the end.
     */
    private fun fixInput(et : EditText):Boolean {
        var cur = et.text?.toString()?.toUpperCase()?.trim()?.replace(" ", "")
        if (cur != null && !cur.contentEquals(et.text.toString())) {
            et.setText(cur)
            return true
        }
        if(et.selectionEnd == 0)
            et.setSelection(et.length(), et.length())

        return false
    }
}
