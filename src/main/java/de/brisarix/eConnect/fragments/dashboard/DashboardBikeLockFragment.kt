/*
 * Dashboard tile for the bike lock mode. It reads the current bike's mode from MyInfo and shows it
 * as text plus an active or inactive lock icon. A click opens a dialog listing the three modes,
 * and picking one sends the chosen index with the current ICCID through
 * RestRequestHelper.requestMyInfo. The tile itself changes only when new MyInfo arrives through
 * the base class callbacks.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.DashboardActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractImageTileFragment
import de.brisarix.eConnect.rest.RestRequestHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

class DashboardBikeLockFragment : AbstractImageTileFragment() {

    companion object {
        private val TAG = DashboardBikeLockFragment::class.java.name
    }

    override fun myInfoChanged(myInfo: MyInfo?) {
        // Any missing link (no MyInfo, no entry for the current ICCID, or no BIKE) leaves value
        // null.
        val bike = myInfo?.my_Info?.get(App.get().currentICCID)?.BIKE
        val value = if (myInfo != null && myInfo.my_Info != null && bike != null)
            bike.bikeManualLocked else null

        // Null, or any number other than 0 and 1, shows the automatic text; the icon below is
        // active only for 1 and 2, so null shows the automatic text with the inactive icon.
        val text = when(value) {
            0 -> getString(R.string.inactive)
            1 -> getString(R.string.active)
            2 -> getString(R.string.automatic)
            else -> getString(R.string.automatic)
        }
        val image = if (value == 1 || value == 2) {
            R.drawable.icon_dashboard_bikelock_active
        } else {
            R.drawable.icon_dashboard_bikelock_inactive
        }

        requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_unit).text = text
        requireView().findViewById<ImageView>(R.id.fragment_dashboard_image_tile_value).setImageResource(image)
    }

    override fun createViewFillData() {
        setLayoutSize(R.id.activity_dashboard_row_1_fragment)
        requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_title).setText(R.string.bike_lock)
        // The tile starts with the inactive icon until myInfoChanged sets the real state.
        requireView().findViewById<ImageView>(R.id.fragment_dashboard_image_tile_value).setImageBitmap(BitmapFactory.decodeResource(activity?.resources, R.drawable.icon_dashboard_bikelock_inactive))
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<View>(R.id.fragment_dashboard_image_tile_whole_view).setOnClickListener {
            Log.d(TAG, "fragment_dashboard_image_tile_whole_view clicked")

            fragmentManager?.let {
                val dialog: DialogFragment = LockModeSelectionDialogFragment()
                dialog.show(it, "fragment")
            }
        }
    }

    class LockModeSelectionDialogFragment : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity as Context)

            val list: ArrayList<String> = arrayListOf(
                getString(R.string.inactive),
                getString(R.string.active),
                getString(R.string.automatic))

            // The item index (0 inactive, 1 active, 2 automatic) matches the values myInfoChanged
            // reads and is passed on unchanged; with no current ICCID the pick is ignored.
            builder.setItems(list.toArray(arrayOfNulls<CharSequence>(list.size)
            )) { dialog: DialogInterface?, which: Int ->
                App.get().currentICCID?.let {
                    RestRequestHelper.requestMyInfo(activity as DashboardActivity,
                        App.get().currentICCID!!, which)
                }
            }
         // Create the AlertDialog object and return it
            return builder.create()
        }
    }

}
