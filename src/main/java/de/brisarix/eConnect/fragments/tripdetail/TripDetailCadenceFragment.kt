/*
 * Shows a trip's average pedalling cadence in a text tile. createViewFillData writes the title,
 * the unit and an initial "0". onStart replaces the observer on the shared currentManRoutes
 * LiveData. The observer averages can_Cadence over the selected route's detail entries and writes
 * the result as an integer plus a tenths text. A missing route or missing detail info puts "-" in
 * the integer view only.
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
import kotlin.math.roundToInt

class TripDetailCadenceFragment : AbstractTextTileFragment() {
    override fun onStart() {
        super.onStart()
        App.get()?.manRoutesViewModel?.currentManRoutes?.removeObservers(this)
        // Earlier observers are removed first, so repeated onStart calls leave a single observer.
        App.get()?.manRoutesViewModel?.currentManRoutes?.observe(this, Observer { route: ManRoute? ->
            if (route != null) {
                val routeDetails: RouteDetails? = route.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)

                if (routeDetails != null && routeDetails.route_Detail_Info != null) {
                    var cadence = 0.0
                    var counter = 0

                    // Every detail entry with a CAN_Cadence counts once; one without it is
                    // skipped.
                    for ((_, v) in routeDetails.route_Detail_Info!!) {
                        if (v.can_Cadence == null) continue
                        counter += 1
                        cadence += v.can_Cadence!!
                    }

                    // With no cadence entries the average stays 0.0 and the tile shows 0.0; for
                    // example, 60 and 65 give 125 / 2 = 62.5.
                    if (counter != 0) cadence /= counter

                    val df = DecimalFormat("#")
                    val restFloat = (cadence % 1f) * 10

                    // 62.5 gives tenths of 5.0 and shows "62" ".5"; 62.97 gives 9.7, so it rounds
                    // up to "63" ".0" instead.
                    if (restFloat < 9.5) {
                        // toInt drops the fraction, which the tenths view shows separately.
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText(df.format(cadence.toInt()))
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_float_value).setText("." + df.format(restFloat))
                    } else {
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText(df.format(cadence.roundToInt()))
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
        setLayoutSize(R.id.activity_trip_details_row_1_fragment)

        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_title).setText(R.string.cadence)
        // The unit is a literal, not a string resource.
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_unit).setText("1/min")
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).setText("0")
    }
}
