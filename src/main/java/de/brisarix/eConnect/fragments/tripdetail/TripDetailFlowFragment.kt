/*
 * Shows a trip's average flow in a text tile on the third trip-details row. createViewFillData
 * writes the title, the average unit label and an initial "0". onStart replaces the observer on
 * the shared currentManRoutes LiveData. The observer splits avg_Flow of the route chosen by
 * TripDetailsActivity's routeNumber into an integer view and a tenths view, or shows "-" when no
 * value is present.
 */
package de.brisarix.eConnect.fragments.tripdetail

import android.widget.TextView
import androidx.lifecycle.Observer
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractTextTileFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import java.text.DecimalFormat

class TripDetailFlowFragment : AbstractTextTileFragment() {
    override fun onStart() {
        super.onStart()
        // Removing first prevents stacked observers when onStart runs again.
        App.get().manRoutesViewModel?.currentManRoutes?.removeObservers(this)
        App.get().manRoutesViewModel?.currentManRoutes?.observe(this, Observer { route: ManRoute? ->
            if (route != null) {
                val routeDetails: RouteDetails? = route.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)

                if (routeDetails != null && routeDetails.avg_Flow != null) {
                    val df = DecimalFormat("#")
                    // The tenths digit as a double: 3.26 gives 2.6, which DecimalFormat("#")
                    // rounds to "3", so the tile reads 3.3.
                    val restFloat = (routeDetails.avg_Flow!! % 1f) * 10

                    // At 9.5 or more the tenths would read 10, so 7.96 instead shows Math.round as
                    // "8" with ".0".
                    if (restFloat < 9.5) {
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText(df.format(Math.floor(routeDetails.avg_Flow!!)))
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_float_value).setText("." + df.format(restFloat))
                    } else {
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText(df.format(Math.round(routeDetails.avg_Flow!!)))
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_float_value).setText(".0")
                    }
                } else {
                    view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText("-")
                }
            } else {
                view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText("-")
            }
        })
    }

    override fun createViewFillData() {
        setLayoutSize(R.id.activity_trip_details_row_3_fragment)

        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_title).setText(R.string.flow)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_unit).setText(R.string.average)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText("0")
    }
}
