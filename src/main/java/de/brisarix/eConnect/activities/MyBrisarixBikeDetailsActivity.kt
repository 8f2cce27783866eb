/*
 * Shows the stored details of the bike selected by App.get().currentICCID and sends edits of its
 * name and frame numbers to the server. updateViews fills the fields from the cached MyInfo, and
 * two TextWatchers normalise the frame fields and enable the save button only while both match the
 * patterns of AddDrawingAndSerialNoActivity. Each save request adds one to requestCounter. Every
 * success callback asks for a fresh MyInfo, and each path (refreshed info, failure or refresh
 * failure) calls checkStopLoading once. The spinner and the result dialog close out the save only
 * when the counter reaches zero.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestAddAssetsInfo
import de.brisarix.eConnect.rest.RestAddBikeListener
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyoemAsset
import de.quavobex.android.connectedbike.bikedatacloud.models.myoemasset.Myoem_asset

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlin.text.Regex

class MyBrisarixBikeDetailsActivity : BaseActivity(), RestAddBikeListener, RestAddAssetsInfo,
    RestRequestHelperListener {

    /**
     * Created in onCreate and started only when a save sends at least one request.
     */
    private var mLoadingSpinner: ProgressDialogHelper? = null
    /**
     * Number of save requests still waiting for their final callback; it is zero while the screen
     * is idle.
     */
    private var requestCounter = 0
    /** Set when a save request fails, so the closing dialog tells of the failure. */
    private var saveFailed = false
    /**
     * Wraps the base context with ViewPump, so views inflated by this activity pass through
     * ViewPump's interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_brisarix_bike_details)

        mLoadingSpinner =
            ProgressDialogHelper(this)

        // Sets the header title from the cached bike name. Any missing link in the chain leaves
        // the layout's default text.
        App.get()?.myInfo?.let { myInfo ->
            myInfo.my_Info?.get(App.get().currentICCID)?.let {
                it.BIKE?.let {
                    it.static?.let {
                        it.name?.let {
                            findViewById<TextView>(R.id.activity_my_brisarix_bike_details_bike_name).text =
                                it
                        }
                    }
                }
            }
        }

        // Fills the fields before the TextWatchers below are added, so the initial texts are
        // neither normalised nor validated, and the save button keeps its layout state until the
        // user edits a frame field.
        updateViews()


        // One click can send up to two independent requests, a name update and a frame-number
        // update, and counts each of them.
        findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn)?.setOnClickListener {

            App.get()?.myInfo?.let { myInfo ->
                myInfo.my_Info?.get(App.get().currentICCID)?.let {
                    it.BIKE?.let {
                        it.static?.let {
                            it.name?.let {
                                // The name is sent only when a stored name exists and the edited
                                // text differs from it. With no stored name, nothing is sent.
                                if (it != findViewById<EditText>(R.id.activity_my_brisarix_bike_details_bike_name_txt).text.toString()) {
                                    RestRequestHelper.updateAsset(App.get().currentICCID, findViewById<EditText>(R.id.activity_my_brisarix_bike_details_bike_name_txt).text.toString(),this)
                                    requestCounter++
                                }
                            }
                        }
                    }
                }
            }

            // Send the frame numbers if they differ from the stored ones
            var bikeStatic =
                App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE?.static
            // Each side of the OR needs a non-null stored value. If the stored serial is "A1" and
            // the field holds "A2", the request is sent. If the stored serial is null, any typed
            // serial counts as unchanged.
            if ((bikeStatic?.rahmen_drawing_id != null && bikeStatic?.rahmen_drawing_id != findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt).text.toString()) ||
                (bikeStatic?.rahmen_serialno != null && bikeStatic?.rahmen_serialno != findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_number_txt).text.toString())
            ) {
                // Both frame numbers are sent together, in the order ICCID, drawing number, serial
                // number, even when only one of them changed.
                var frameData = Myoem_asset(
                    App.get().currentICCID,
                    findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt).text.toString(),
                    findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_number_txt).text.toString()
                )
                RestRequestHelper.addAssetInfo(MyoemAsset(frameData), this)
                requestCounter++
            }

            // If nothing changed, no request runs, no spinner starts and no dialog appears.
            if (requestCounter > 0) {
                mLoadingSpinner?.startLoading()
            }
        }

        // Enables the save button only when the serial field matches CODE_PATTERN_FRAME_SERIAL and
        // the drawing field matches CODE_PATTERN_FRAME_DRAWING. The button colours are set to
        // match.
        findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_number_txt)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    // When fixInput rewrites the text, setText fires this watcher again with the
                    // normalised text. That nested call runs the check, so the outer call skips
                    // it. Example: typing "ab 12" is replaced by "AB12", and the re-entered call
                    // validates "AB12".
                    if(!fixInput(findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_number_txt))) {
                        if (p0?.toString()
                                ?.matches(Regex(AddDrawingAndSerialNoActivity.CODE_PATTERN_FRAME_SERIAL)) == true && findViewById<EditText>(
                                R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt
                            ).text?.matches(Regex(AddDrawingAndSerialNoActivity.CODE_PATTERN_FRAME_DRAWING)) == true
                        ) {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled =
                                true
                        } else {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled =
                                false
                        }

                        // The colours follow the enabled flag just set: accent and light text when
                        // enabled, registration colour and hidden-button text when disabled.
                        if (findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled) {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setBackgroundColor(
                                resources.getColor(R.color.colorAccent)
                            )
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setTextColor(
                                resources.getColor(R.color.colorPrimaryLight)
                            )
                        } else {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setBackgroundColor(
                                resources.getColor(R.color.colorRegistration)
                            )
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setTextColor(
                                resources.getColor(R.color.textColorHiddenButton)
                            )
                        }
                    }
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

            })
        // Mirrors the serial watcher with the roles of the two fields swapped, so an edit in
        // either field re-checks both.
        findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    if(!fixInput(findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt))) {
                        if (p0?.toString()
                                ?.matches(Regex(AddDrawingAndSerialNoActivity.CODE_PATTERN_FRAME_DRAWING)) == true && findViewById<EditText>(
                                R.id.activity_my_brisarix_bike_details_frame_number_txt
                            ).text?.matches(Regex(AddDrawingAndSerialNoActivity.CODE_PATTERN_FRAME_SERIAL)) == true
                        ) {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled =
                                true
                        } else {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled =
                                false
                        }

                        if (findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).isEnabled) {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setBackgroundColor(
                                resources.getColor(R.color.colorAccent)
                            )
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setTextColor(
                                resources.getColor(R.color.colorPrimaryLight)
                            )
                        } else {
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setBackgroundColor(
                                resources.getColor(R.color.colorRegistration)
                            )
                            findViewById<AppCompatButton>(R.id.activity_my_brisarix_bike_details_save_btn).setTextColor(
                                resources.getColor(R.color.textColorHiddenButton)
                            )
                        }
                    }
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

            })
        // Both frame fields can be edited only when asset_register_type equals 2. Any other value,
        // or missing bike data, disables them.
        findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt)?.isEnabled =
            App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.asset_register_type == 2
        findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_number_txt)?.isEnabled =
            App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.asset_register_type == 2
    }

    /**
     * Copies the cached static bike data into the views. Null or empty strings are skipped, so the
     * layout's defaults remain.
     */
    private fun updateViews() {
        var bike =
            App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE
        bike?.static?.rahmen_drawing_id?.let {
            if (it.length > 0) findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_drawing_number_txt).setText(
                it)
        }
        bike?.static?.rahmen_serialno?.let {
            if (it.length > 0) findViewById<EditText>(R.id.activity_my_brisarix_bike_details_frame_number_txt).setText(
                it)
        }
        bike?.static?.name?.let {
            if (it.length > 0) findViewById<EditText>(R.id.activity_my_brisarix_bike_details_bike_name_txt).setText(
                it)
        }
        bike?.static?.motorserial?.let {
            if (it.length > 0) findViewById<TextView>(R.id.activity_my_brisarix_bike_details_motor_number_txt).text =
                it
        }
        bike?.static?.product_code?.let {
            if (it.length > 0) findViewById<TextView>(R.id.activity_my_brisarix_bike_details_product_code_txt).text =
                it
        }
        bike?.static?.user_reg_time?.let {
            if (it.length > 0) {
                // Parses the registration time with the year-month-day-time format and shows it in
                // day-month-year form.
                findViewById<TextView>(R.id.activity_my_brisarix_bike_details_registration_date_txt).text =
                    DateHelper.dayMonthYearDateFormat.format(
                        DateHelper.yearMonthDayTime.parse(it)
                    )
            }
        }
        App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.can?.let {
            // The drive-manufacturer row is shown only when the can block has valid == 1. Any
            // other value, or a missing block, falls through to the hiding code below.
            if (it.valid == 1) {
                findViewById<View>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_line).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_headline).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_txt).visibility =
                    View.VISIBLE
                findViewById<TextView>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_txt).text =
                    when (App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.can?.static?.type) {
                        1 -> getString(R.string.yamaha)
                        2 -> getString(R.string.bosch)
                        3 -> getString(R.string.shimano)
                        4 -> getString(R.string.flyon)
                        else -> "Not defined"
                    }
                // Returning here skips the GONE assignments at the end of the method.
                return
            }
        }
        findViewById<View>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_line).visibility =
            View.GONE
        findViewById<TextView>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_headline).visibility =
            View.GONE
        findViewById<TextView>(R.id.activity_my_brisarix_bike_details_drive_maufacturer_txt).visibility =
            View.GONE
    }

    /**
     * Decrements without going below zero. The spinner is stopped and the saved dialog, or the
     * error if a request failed, shown only when the last outstanding request has reported back.
     */
    fun checkStopLoading() {
        // Example with two requests: the first callback lowers the counter from 2 to 1 and nothing
        // is shown, and the second lowers it to 0, which closes the save.
        if (requestCounter > 0) {
            requestCounter--
        }
        if (requestCounter == 0) {
            mLoadingSpinner?.stopLoading()
            AlertDialog.Builder(this)
                .setMessage(getString(if (saveFailed) R.string.universal_webservice_error else R.string.successfully_saved))
                .setNeutralButton(R.string.close, null)
                .create().show()
            // Cleared after the dialog is shown, so a failure does not carry over into the next
            // save.
            saveFailed = false
        }
    }

    /**
     * A successful name update is not final yet: the counter drops only once the refreshed MyInfo
     * arrives in requestMyInfoDone.
     */
    override fun requestPutBikeDone(iccid: String?) {
        RestRequestHelper.requestMyInfo(this, App.get().currentICCID)
    }

    /**
     * Handles the refresh started by either success callback. A null value leaves the counter and
     * spinner unchanged.
     */
    override fun requestMyInfoDone(value: MyInfo?) {
        value?.let { info ->
            checkStopLoading()
            // Posts App.get().myInfo, not the received value, to the shared view model so that
            // observers get the app's current copy.
            App.get().myInfoViewModel.currentMyInfo.postValue(App.get().myInfo)
            // Updates the header title from the received info, so a renamed bike shows its new
            // name at once.
            findViewById<TextView>(R.id.activity_my_brisarix_bike_details_bike_name).text =
                info.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.name
        }
    }

    override fun requestPutBikeFailed() {
        saveFailed = true
        checkStopLoading()
    }

    /**
     * Like requestPutBikeDone, this waits for the refreshed MyInfo before counting the request as
     * finished.
     */
    override fun addAssetsInfoDone() {
        RestRequestHelper.requestMyInfo(this, App.get().currentICCID)
    }

    override fun addAssetsInfoFail() {
        saveFailed = true
        checkStopLoading()
    }

    /**
     * A failed refresh still ends its request but does not set saveFailed, so the dialog can still
     * report success.
     */
    override fun requestMyInfoFailed() {
        checkStopLoading()
    }

    // Normalizes the input to upper case without spaces; returns true if the text had to be replaced
    private fun fixInput(et: EditText): Boolean {
        // Example: " ab 12 " becomes "AB12". Text that is already upper case with no spaces yields
        // s equal to the field's text, so it is left alone.
        val s = et.text?.toString()?.toUpperCase()?.trim()?.replace(" ", "")
        if(s != null && s != et.text.toString()) {
            et.setText(s)
            return true
        }
        else if(et.selectionEnd == 0) {
            et.setSelection(et.length(), et.length())
        }
        return false
    }
}
