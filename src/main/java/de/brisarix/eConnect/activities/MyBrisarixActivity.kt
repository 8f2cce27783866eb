/*
 * Shows the current bike's name and picture, links to detail screens, and deletes the bike through
 * a chain of REST callbacks handled by this activity. A confirmed delete first clears the OEM
 * asset when the bike's register type is 2; either way it reaches deleteBike. If a route is still
 * active, the user must discard it: a stop-and-delete route request is posted, and its success
 * zeroes the local route id and calls deleteBike again. Otherwise the bike is removed locally and
 * on the server, the cached info and current ICCID are cleared, info is reloaded and the activity
 * finishes.
 */
package de.brisarix.eConnect.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.dashboard.DashboardBikeFragment
import de.brisarix.eConnect.fragments.dashboard.DashboardRecordingDriveFragment
import de.brisarix.eConnect.rest.RestAddAssetsInfo
import de.brisarix.eConnect.rest.RestAddBikeListener
import de.brisarix.eConnect.rest.RestPostManRoute
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.BikeImageHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.brisarix.eConnect.utils.ridetracking.RunningRouteHandler
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.MyAssets
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyoemAsset
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.Delete_assets
import de.quavobex.android.connectedbike.bikedatacloud.models.myoemasset.Myoem_asset

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_my_brisarix.*

import java.util.Date

/**
 * This instance is passed as the listener to every RestRequestHelper call here, so the deletion
 * steps continue in the override methods below.
 */
class MyBrisarixActivity : BaseActivity(), RestAddBikeListener, RestRequestHelperListener,
    RestAddAssetsInfo, RestPostManRoute {

    /**
     * Set in onCreate. The dialog started on delete confirmation is stopped by whichever callback
     * ends the chain: a failure, a cancel or the final info reload.
     */
    lateinit var progressDialogHelper: ProgressDialogHelper

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_my_brisarix)

        progressDialogHelper = ProgressDialogHelper(this)

        // The name is looked up in App's info map under currentICCID. If any step is null, the
        // label keeps its layout text.
        val bikeName = App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.name
        bikeName?.let {
            activity_my_brisarix_bike_name.text = it
        }
        activity_my_brisarix_bike_details_btn.setOnClickListener {
            startActivity(Intent(this, MyBrisarixBikeDetailsActivity::class.java))
        }
        activity_my_brisarix_econnect_details_btn.setOnClickListener {
            startActivity(Intent(this, MyHaibikeeconnectDetailsActivity::class.java))
        }
        activity_my_brisarix_econnect_keys_btn.setOnClickListener {
            startActivity(Intent(this, MyBrisarixKeysActivity::class.java))
        }
        acitivty_my_brisarix_delete_btn.setOnClickListener {
            // Both buttons share this listener, but only the positive one acts. "No" just
            // dismisses the dialog without starting loading.
            val listener = DialogInterface.OnClickListener { dialog, which ->
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    progressDialogHelper.startLoading()
                    //first delete oem asset
                    val asset_register_type =
                        App.get().myInfo.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.asset_register_type
                    // The asset is overwritten with "-" in both fields, and addAssetsInfoDone
                    // continues with deleteBike. Any other value, including null, goes straight to
                    // deleteBike.
                    if (asset_register_type == 2) {
                        RestRequestHelper.addAssetInfo(
                            MyoemAsset(
                                Myoem_asset(
                                    App.get().currentICCID, "-", "-"
                                )
                            ), this
                        )
                    } else {
                        deleteBike()
                    }
                }
            }
            AlertDialog.Builder(this)
                .setMessage(R.string.do_you_realy_want_to_delete_the_bike)
                .setPositiveButton(R.string.yes, listener)
                .setNegativeButton(R.string.no, listener)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the picture and name whenever the shared info changes. The null value posted
        // by requestPutBikeDone is skipped by the let.
        App.get()?.myInfoViewModel?.currentMyInfo?.observe(this, Observer { myInfo ->
            myInfo?.let {
                updateBikePicutre(it)
                activity_my_brisarix_bike_name.text =
                    it.my_Info?.get(App.get().currentICCID)?.BIKE?.static?.name
            }
        })
    }

    private fun updateBikePicutre(myInfo: MyInfo?) {
        myInfo?.let {
            BikeImageHelper(App.get(), App.get().currentICCID, myInfo).load(
                activity_my_brisarix_bike_image_view_img,
                this
            )
        }
    }

    /**
     * Runs after the server accepts the delete-asset request. The cached info and ICCID are
     * cleared before reloading, and the reload reports back to requestMyInfoDone.
     */
    override fun requestPutBikeDone(iccid: String?) {
        //reset iccid
        App.get().myInfo = null
        App.get().myInfoViewModel.currentMyInfo.postValue(null)
        App.get().currentICCID = null
        //load my info again
        RestRequestHelper.requestMyInfo(this, null)
    }

    /**
     * The bike entry already removed from the local map in deleteBike is not restored here.
     */
    override fun requestPutBikeFailed() {
        progressDialogHelper.stopLoading()
        Toast.makeText(this, R.string.could_not_delete_bike, Toast.LENGTH_SHORT).show()
    }

    /**
     * In this activity, info is reloaded only by requestPutBikeDone, so this is the last step of a
     * successful delete.
     */
    override fun requestMyInfoDone(myInfo: MyInfo?) {
        progressDialogHelper.stopLoading()
        //remove last shown bike
        getSharedPreferences("CONNECTED_BIKE_PREFS", Context.MODE_PRIVATE).edit()
            .remove(DashboardBikeFragment.PREF_LAST_SHOWN_BIKE)
            .apply()
        //reset current iccid
        App.get().currentICCID = null
        App.get().actualICCIDViewModel.getActualIccid().postValue(null)
        //and finish this activity
        finish()
    }

    override fun requestMyInfoFailed() {
        progressDialogHelper.stopLoading()
    }

    /**
     * Starting routes is not used on this screen.
     */
    override fun restManRouteStartFinished(data: String?) {}

    override fun restManRouteStopFinished() {
        progressDialogHelper.stopLoading()

        // Zeroing the id makes the following deleteBike call take the delete branch instead of
        // prompting about the route again.
        App.get().myInfo.my_Info?.get(App.get().currentICCID)?.routes?.route_active_id = 0

        deleteBike()
    }

    override fun restManRouteFailed() {
        progressDialogHelper.stopLoading()
    }

    /**
     * Example: a route_active_id of null or 0 deletes at once, while 17 asks to discard route 17
     * first. The method can run twice per deletion: once from the button or asset callback, then
     * again from restManRouteStopFinished.
     */
    fun deleteBike() {
        val routeId =
            App.get().myInfo.my_Info?.get(App.get().currentICCID)?.routes?.route_active_id
        if (routeId != null && routeId != 0) {
            //there is an unfinished route, close it
            val listener = DialogInterface.OnClickListener { dialog, which ->
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // The request map is keyed by the route id as a string. Its details carry
                        // the current time as the stop time and route_Delete set to 1.
                        val manRoute = ManRoute()
                        manRoute.man_routes = HashMap()
                        val routeDetails = RouteDetails()
                        routeDetails.route_Stop =
                            DashboardRecordingDriveFragment.simpleDateFormatTimeStamp.format(Date())
                        routeDetails.route_Delete = 1
                        manRoute.man_routes!!.put(routeId.toString(), routeDetails)
                        RestRequestHelper.postManRoute(
                            manRoute,
                            App.get().currentICCID,
                            this
                        )
                        // The local running-route reset runs on a background executor and does not
                        // wait for the REST result.
                        AsyncTask.execute {
                            RunningRouteHandler.resetRoute()
                        }
                    }
                    // Cancelling leaves the bike and the route untouched and only hides the
                    // progress dialog.
                    DialogInterface.BUTTON_NEGATIVE -> {
                        //cancel
                        progressDialogHelper.stopLoading()
                    }
                    else -> {
                    }
                }
            }
            AlertDialog.Builder(this)
                .setMessage(getString(R.string.route_active_end_active_route))
                .setPositiveButton(R.string.discard, listener)
                .setNegativeButton(R.string.cancel, listener)
                .show()
        } else {
            //no unfinished route, proceed delete bike
            val myInfo = App.get().myInfo.my_Info
            // The entry leaves the local map before the server replies.
            myInfo?.remove(App.get().currentICCID)
            val myAssets = MyAssets()
            myAssets.delete_Assets = Delete_assets()
            myAssets.delete_Assets?.asset_ID = App.get().currentICCID
            RestRequestHelper.requestPutBikeToAccount(myAssets, this)
        }
    }

    /**
     * The OEM asset is now cleared, so deletion continues with the route check.
     */
    override fun addAssetsInfoDone() {
        deleteBike()
    }

    /**
     * If clearing the asset fails, the chain stops here and the bike is kept.
     */
    override fun addAssetsInfoFail() {
        progressDialogHelper.stopLoading()
    }
}
