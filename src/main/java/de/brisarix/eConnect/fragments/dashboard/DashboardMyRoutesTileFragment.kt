/*
 * Dashboard tile showing how many routes were recorded this month, with the current month and year
 * underneath; tapping it opens the trip list. createViewFillData sets the title, the icon and a
 * "0" placeholder count, and myInfoChanged replaces the count from the record for
 * App.get().currentICCID.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.content.Intent
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.MyTripsListActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractImageTileFragment
import de.brisarix.eConnect.utils.DateHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

import java.util.Date

class DashboardMyRoutesTileFragment : AbstractImageTileFragment() {

    override fun onStart() {
        super.onStart()
        // The click listener is set on each start; setting it again replaces the earlier one.
        requireView().findViewById<LinearLayout>(R.id.fragment_dashboard_image_tile_layout).setOnClickListener {
            val intent = Intent(activity, MyTripsListActivity::class.java)
            startActivity(intent)
        }
    }

    override fun myInfoChanged(myInfo: MyInfo?) {
        val myInfoRecord = myInfo?.my_Info?.get(App.get().currentICCID)
        // With no record for the current ICCID the text is left unchanged, so the "0" placeholder
        // stays until data arrives.
        myInfoRecord?.let { info ->
            requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_unit).text = info.routes.routes_this_month.toString() + " " + getString(R.string.routes)
        }
    }

    override fun createViewFillData() {
        setLayoutSize(R.id.activity_dashboard_row_1_fragment)

        requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_title).setText(R.string.my_routes)
        requireView().findViewById<ImageView>(R.id.fragment_dashboard_image_tile_value).setImageBitmap(
                BitmapFactory.decodeResource(activity?.resources, R.drawable.icon_tile_my_routes))
        requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_unit).text = "0 " + getString(R.string.routes)


        requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_line_2).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.fragment_dashboard_image_tile_line_2).text = setTextForSelectDateView()
    }

    /**
     * Month name and year both come from the device clock at call time, each through its own
     * formatter from DateHelper.
     */
    private fun setTextForSelectDateView(): String {
        return DateHelper.getLocalMonthName.format(Date()) + " " + DateHelper.yearDateFormat.format(Date())
    }
}
