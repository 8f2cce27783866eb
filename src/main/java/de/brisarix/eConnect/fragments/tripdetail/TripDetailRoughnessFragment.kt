/*
 * Shows a trip's average roughness in a text tile, splitting the value into a whole part and a
 * one-digit decimal part. createViewFillData sets the tile size, labels and a "0" placeholder.
 * onStart then observes the app's current routes, picks the route at the activity's routeNumber
 * and writes the formatted average, or a dash when any level of the data is missing.
 */
package de.brisarix.eConnect.fragments.tripdetail

import android.widget.TextView
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractTextTileFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import java.text.DecimalFormat

class TripDetailRoughnessFragment : AbstractTextTileFragment() {

    /**
     * Reuses the total-distance tile's views to show the roughness title, the "average" unit and a
     * starting value of "0".
     */
    override fun createViewFillData() {
        this.setLayoutSize(R.id.activity_trip_details_row_3_fragment)
        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_title).setText(R.string.roughness)
        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_unit).setText(R.string.average)
        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = "0"
    }

    override fun onStart() {
        super.onStart()
        // Removing this fragment's observers before observing again stops repeated onStart calls
        // from stacking duplicate observers.
        App.get().getManRoutesViewModel()?.currentManRoutes?.removeObservers(this)
        App.get().getManRoutesViewModel()?.currentManRoutes?.observe(this, { manRoute ->
            if (manRoute != null) {
                // Throws if TripDetailsActivity.activity returns null; routeNumber picks
                // which route is shown.
                val singleRoute: RouteDetails? = manRoute.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)
                if (singleRoute != null) {
                    if (singleRoute.avg_Roughness != null) {
                        // The "#" pattern prints no fraction digits, so each part comes out as a
                        // rounded whole number.
                        val formatter = DecimalFormat("#")
                        val avgRoughness: Double = singleRoute.avg_Roughness!!
                        // First decimal digit; values close to the next integer are rounded up
                        var floatPart = (avgRoughness % 1) * 10
                        // Example: 3.47 gives floatPart 4.7, shown as "3" and ".5"; 3.96 gives
                        // floatPart 9.6, shown as "4" and ".0".
                        if (floatPart < 9.5) {
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = formatter.format(Math.floor(avgRoughness))
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_float_value).text = "." + formatter.format(floatPart)
                        } else {
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = formatter.format(Math.round(avgRoughness))
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_float_value).text = ".0"
                        }
                    } else {
                        // A route without an average shows a dash, and the decimal view keeps
                        // whatever text it already had.
                        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = "-"
                    }
                } else { // No Routes recorded
                    this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = "-"
                }
            } else {
                // A null emission also shows a dash.
                this.requireView().findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = "-"
            }
        })
    }
}
