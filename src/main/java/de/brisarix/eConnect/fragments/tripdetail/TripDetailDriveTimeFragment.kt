/*
 * Shows a trip's drive time as hours and minutes in a tile inflated from the total-time layout.
 * onStart sizes the tile, sets the title and initial text, and then replaces its observer on the
 * shared currentManRoutes LiveData. The observer formats drive_Duration_Sec of the route selected
 * by TripDetailsActivity's routeNumber, or shows "-" when there is no duration.
 */
package de.brisarix.eConnect.fragments.tripdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractTileFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import java.text.DecimalFormat

class TripDetailDriveTimeFragment : AbstractTileFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false, so the fragment manager can attach the returned view itself.
        return inflater.inflate(R.layout.fragment_dashboard_total_time, container, false)
    }

    override fun onStart() {
        super.onStart()
        setLayoutSize(R.id.activity_trip_details_row_1_fragment)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_time_month_title).setText(R.string.drive_time)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_time_month_value).setText("00:08")

        // Removing first prevents stacked observers when onStart runs again.
        App.get().manRoutesViewModel?.currentManRoutes?.removeObservers(this)
        App.get().manRoutesViewModel?.currentManRoutes?.observe(this, Observer { route: ManRoute? ->
            if (route != null) {
                val routeDetails: RouteDetails? = route.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)

                val duration: Int? = routeDetails?.drive_Duration_Sec
                if (duration != null){
                    val df = DecimalFormat("00")
                    // Seconds are dropped: 5430 s gives 5430 / 3600 = 1 and (5430 / 60) % 60 = 30,
                    // shown as "01:30"; a zero duration shows "00:00".
                    view!!.findViewById<TextView>(R.id.fragment_dashboard_time_month_value).setText(df.format((duration / 3600)) + ":" + df.format(((duration / 60) % 60)))
                } else {
                    view!!.findViewById<TextView>(R.id.fragment_dashboard_time_month_value).setText("-")
                }
            } else {
                view!!.findViewById<TextView>(R.id.fragment_dashboard_time_month_value).setText("-")
            }
        })
    }
}
