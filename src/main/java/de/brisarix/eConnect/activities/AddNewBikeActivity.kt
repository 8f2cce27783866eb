/*
 * Lets the user add a bike to the account with a registration code, either typed or scanned, plus
 * a bike name. The add button checks the code locally, sends a put request and shows a loading
 * dialog. The REST callbacks then run in a chain: the put result triggers a user request, and a
 * user with a contract triggers an info request. The info result picks the new bike and opens
 * either the drawing/serial-number screen or the done screen. If the screen was first resumed with
 * no bikes on the account, a timer polls the user every 15 seconds between onResume and onPause,
 * so the same chain can run without pressing the button.
 */
package de.brisarix.eConnect.activities

import android.app.Activity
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
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.camera.ObuidScannerActivity
import de.brisarix.eConnect.rest.RestAddBikeListener
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.CRC8
import de.brisarix.eConnect.utils.LogoutHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.Delete_assets
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.My_Assets

import java.util.Timer
import java.util.TimerTask

class AddNewBikeActivity : BaseActivity(), RestAddBikeListener,
    RestRequestHelperListener {


    /**
     * Lazy, so it is computed once, at its first read in onResume, and keeps that value even after
     * bikes are added later.
     */
    val startedWithNoBike: Boolean by lazy {
        App.get().myInfo?.my_Info.isNullOrEmpty()
    }

    /**
     * Stays null until the first requestPutBikeDone, which blocks repeated put callbacks;
     * requestMyInfoDone overwrites it when the account has exactly one bike.
     */
    var mIccid: String? = null
    /**
     * Replaced in every onResume because a java.util.Timer cannot schedule new tasks once it has
     * been cancelled in onPause.
     */
    var timer = Timer()

    companion object {
        val TAG: String = AddNewBikeActivity::class.java.name
        val INTENT_EXTRA_KEY_AFTERMARKET = "INTENT_EXTRA_KEY_AFTERMARKET"
        // Request code for the scanner; onActivityResult only handles results that carry it.
        val CAMERA_RESULT = 1005
        val CAMERA_RESULT_VALUE = "CAMERA_RESULT_VALUE"
    }

    lateinit var progressDialogHelper: ProgressDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_bike)

        progressDialogHelper = ProgressDialogHelper(this)

        findViewById<ImageButton>(R.id.activity_add_new_bike_show_info_btn).setOnClickListener {
            startActivity(Intent(this, InfoScreenRegistrationCodeActivity::class.java))
        }

        findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).setOnClickListener {
            val registrationCode: String =
                findViewById<EditText>(R.id.activity_add_new_bike_enter_registration_code_edt).text.toString()

            // An invalid code shows a dialog and sends no request; a valid one starts the loading
            // dialog, which a failure callback or requestMyInfoDone stops.
            if (CRC8().isValidInput(registrationCode)) {
                val new_bike = MyAssets()
                new_bike.my_Assets = My_Assets()
                new_bike.my_Assets?.asset_Hash = registrationCode
                new_bike.my_Assets?.asset_Name =
                    findViewById<EditText>(R.id.activity_add_new_bike_bikename_edt).text.toString()
                RestRequestHelper.requestPutBikeToAccount(new_bike, this)
                progressDialogHelper.startLoading()

            } else {
                AlertDialog.Builder(this)
                    .setMessage(getString(R.string.entered_registration_code_not_valid))
                    .setNeutralButton(R.string.close, null)
                    .show()
            }
        }
        // Must come after setOnClickListener, because setting a listener makes the view clickable
        // again; update() enables it once both fields have text.
        findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).isClickable =
            false
        findViewById<ImageButton>(R.id.activity_add_new_bike_qr_code_btn)
            .setOnClickListener {
                val intent = Intent(this, ObuidScannerActivity::class.java)
                // Tells the scanner this is not the aftermarket flow.
                intent.putExtra(INTENT_EXTRA_KEY_AFTERMARKET, false)
                startActivityForResult(intent, CAMERA_RESULT)
            }

        findViewById<EditText>(R.id.activity_add_new_bike_enter_registration_code_edt)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                // Every edit of either field recomputes the button state.
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    update()
                }
            })

        findViewById<EditText>(R.id.activity_add_new_bike_bikename_edt)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    update()
                }
            })
    }


    /**
     * Enables the add button and gives it the accent look only when both the code field and the
     * name field are non-empty; whitespace counts as text. Otherwise it is disabled and greyed.
     */
    fun update() {
        if (findViewById<EditText>(R.id.activity_add_new_bike_enter_registration_code_edt).text.isNotEmpty()
            && findViewById<EditText>(R.id.activity_add_new_bike_bikename_edt).text.isNotEmpty()
        ) {
            findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).isClickable =
                true
            findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).background =
                this.getDrawable(R.color.colorAccent)
            findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimaryLight
                )
            )

        } else {
            findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).isClickable =
                false
            findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).background =
                this.getDrawable(R.color.colorRegistration)
            findViewById<AppCompatButton>(R.id.activity_add_new_bike_bike_add_btn).setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.textColorHiddenButton
                )
            )
        }
    }


    override fun requestPutBikeDone(iccid: String?) {
        Log.d(TAG, "requestPutBikeDone")
        // Posts the user already cached in App before the new requestMyUser has answered.
        if (mIccid == null) { // only the first callback is handled
            RestRequestHelper.requestMyUser(this)
            App.get().myUserViewModel.currentMyUser.postValue(App.get().myUser)
            mIccid = iccid
        }
    }

    override fun onResume() {
        super.onResume()
        // Only a null info map shows logout; an empty map does not. The listener is set again on
        // each resume.
        if (App.get().myInfo?.my_Info == null) {
            findViewById<Button>(R.id.activity_add_new_bike_logout_btn).visibility = View.VISIBLE
            findViewById<Button>(R.id.activity_add_new_bike_logout_btn)
                .setOnClickListener {
                    findViewById<ProgressBar>(R.id.activity_add_new_bike_progress).visibility = View.VISIBLE
                    LogoutHelper.logout(this)
                }
        }
        timer = Timer()
        // The first call runs after 15000 ms and then every 15000 ms, on the timer's own thread.
        // Each answer goes through requestMyUserDone, so the bike can be found without pressing
        // the add button.
        if(startedWithNoBike) {
            timer.schedule(object : TimerTask() {
                override fun run() {
                    RestRequestHelper.requestMyUser(this@AddNewBikeActivity)
                }
            }, 15000L, 15000L)
        }
    }

    override fun onPause() {
        super.onPause()
        timer.cancel()
    }

    override fun requestPutBikeFailed() {
        // Every failure of the put request shows the "already added to an account" message,
        // whatever the cause.
        Log.w(TAG, "requestPutBikeFailed")
        progressDialogHelper.stopLoading()
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.bike_already_added_to_an_account))
            .setNeutralButton(R.string.close, null)
            .show()
    }

    override fun requestMyUserDone() {
        // The chain stops here unless the user has a non-empty contract list.
        if (App.get().myUser?.my_User?.contract?.isNotEmpty() == true) {
            RestRequestHelper.requestMyInfo(this, null)
        }
    }

    override fun requestMyUserFail() {
        progressDialogHelper.stopLoading()
    }


    override fun requestMyInfoDone(myInfo: MyInfo?) {
        progressDialogHelper.stopLoading()
        App.get().myInfoViewModel.currentMyInfo.postValue(App.get().myInfo)
        if (myInfo != null) {
            // With exactly one bike on the account, that bike is the target even if mIccid was
            // never set. For example, keys {A} makes mIccid = A.
            if (myInfo.my_Info?.keys?.size == 1) {
                mIccid = myInfo.my_Info?.keys!!.first()
            }
        }

        // This is non-null only when mIccid is one of the account's keys. With keys {A, B} and
        // mIccid = B it is B; with mIccid = C it is null, so no picture URL or registration type
        // is read.
        val paramBikeId: String? =
            myInfo?.my_Info?.keys?.firstOrNull() { s -> (s == mIccid) }

        var paramUrl: String? = null

        var assetRegistrationType: Int? = null
        if (paramBikeId != null) {
            val bike = myInfo?.my_Info?.get(mIccid)

            paramUrl = bike?.BIKE?.static?.bike_picture
            assetRegistrationType = bike?.BIKE?.static?.asset_register_type

        }

        if (myInfo != null) {
            // Type 2 never reaches the picture check below: it either goes to the
            // drawing/serial-number screen or just finishes.
            if (assetRegistrationType == 2) {
                val bike = myInfo.my_Info!!.get(mIccid)

                // A "-" in either the drawing id or the serial number counts as not yet entered.
                if (bike?.BIKE?.static?.rahmen_drawing_id == "-"
                    || bike?.BIKE?.static?.rahmen_serialno == "-"
                ) {//es wurde noch nix eingetragen, also arbeitszeichen und seriennummer allokieren
                    // The delete is sent through the same put request. Its callback does nothing,
                    // because mIccid is already set. The bike is also removed from the cached info
                    // at once, without waiting for that answer.
                    val delete_bike = MyAssets()
                    delete_bike.delete_Assets = Delete_assets()
                    delete_bike.delete_Assets?.asset_ID = mIccid
                    RestRequestHelper.requestPutBikeToAccount(delete_bike, this)
                    App.get().myInfo!!.my_Info?.remove(mIccid!!)
                    //remove aus info,und user add bike aufrufen
                    val intent = Intent(this, AddDrawingAndSerialNoActivity::class.java)
                    intent.putExtra(AddDrawingAndSerialNoActivity.BIKE_ICC_ID, mIccid)
                    intent.putExtra(
                        AddNewBikeDoneActivity.REGISTRATION_CODE,
                        findViewById<EditText>(R.id.activity_add_new_bike_enter_registration_code_edt).text.toString()
                    )
                    intent.putExtra(
                        AddDrawingAndSerialNoActivity.BIKE_NAME,
                        findViewById<EditText>(
                            R.id.activity_add_new_bike_bikename_edt
                        ).text.toString()
                    )
                    startActivity(intent)
                    finish()
                    return
                }
                finish()
                return
            }

            // For other types, a missing picture URL shows a toast and keeps the screen open so
            // the user can try again. A null myInfo only stops the loading dialog.
            if (paramUrl != null) {
                val intent = Intent(this, AddNewBikeDoneActivity::class.java)

                intent.putExtra(AddNewBikeDoneActivity.BIKE_PICTURE_URL, paramUrl)
                intent.putExtra(
                    AddNewBikeDoneActivity.REGISTRATION_CODE,
                    findViewById<EditText>(R.id.activity_add_new_bike_enter_registration_code_edt).text.toString()
                )
                startActivity(intent)
                finish()
            } else {
                Toast.makeText(
                    this,
                    "Error occurred",
                    Toast.LENGTH_LONG
                ).show()
            }

        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Setting the text fires the code field's TextWatcher, so the add button state updates as
        // if the code had been typed.
        if (requestCode == CAMERA_RESULT && resultCode == Activity.RESULT_OK) {
            findViewById<EditText>(R.id.activity_add_new_bike_enter_registration_code_edt)
                .setText(data?.getStringExtra(CAMERA_RESULT_VALUE))
        }
    }


    override fun requestMyInfoFailed() {
        progressDialogHelper.stopLoading()
    }

    override fun onBackPressed() {
        // Back is ignored until the cached info has at least one bike, so a user with no bike
        // cannot leave this screen this way.
        if (App.get().myInfo?.my_Info?.isNotEmpty() == true) {
            super.onBackPressed()
        }
    }
}
