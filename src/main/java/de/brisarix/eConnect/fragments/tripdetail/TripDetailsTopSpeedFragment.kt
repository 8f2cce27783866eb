/*
 * Shows a trip's top speed in a round progress tile. The tile labels are set in onStart before
 * super.onStart. An observer on the app's current routes then writes the whole and one-digit
 * decimal speed text, and fills the bar with the truncated km/h, capped at 100. When the routes,
 * the chosen route or its maximum speed is missing, the value becomes a dash and the bar is reset
 * to zero.
 */
package de.brisarix.eConnect.fragments.tripdetail

import android.widget.ProgressBar
import android.widget.TextView
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractProgressView
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import java.text.DecimalFormat

class TripDetailsTopSpeedFragment : AbstractProgressView() {

    /**
     * Only sets the tile size; the labels are written in onStart.
     */
    override fun createViewFillData() {
        this.setLayoutSize(R.id.activity_trip_details_row_2_fragment)
    }

    override fun onStart() {
        // Runs in onStart, after the view exists, so requireView does not throw here.
        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_top).setText(R.string.fragment_trip_detail_max_speed_max)
        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).setText(R.string.fragment_trip_detail_max_speed_speed)
        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_bottom).setText(R.string.fragment_trip_detail_max_speed_unit)

        super.onStart()
        // Clearing earlier observers first keeps one observer per fragment across repeated onStart
        // calls.
        App.get().getManRoutesViewModel()?.currentManRoutes?.removeObservers(this)
        App.get().getManRoutesViewModel()?.currentManRoutes?.observe(this, { manRoute ->
            // Cleared first, so a dash never stands beside the decimal of an earlier route.
            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_float_value_txt).text = ""
            if (manRoute != null) {
                // Throws if TripDetailsActivity.activity returns null; routeNumber picks
                // which route is shown.
                val singleRoute: RouteDetails? = manRoute.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)
                if (singleRoute != null) {
                    if (singleRoute.route_max_kmh != null) {
                        val routeMaxKmh: Double = singleRoute.route_max_kmh!!
                        // toInt truncates, so 27.96 fills the bar to 27 while the text shows "28"
                        // ".0".
                        val intResult = routeMaxKmh.toInt()
                        val formatter = DecimalFormat("#")
                        // First decimal digit; values close to the next integer are rounded up
                        val floatPart: Double = (routeMaxKmh % 1) * 10
                        // Example: 27.34 gives floatPart 3.4, shown as "27" and ".3"; 27.96 gives
                        // 9.6, shown as "28" and ".0".
                        if (floatPart < 9.5) {
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).text = formatter.format(Math.floor(routeMaxKmh))
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_float_value_txt).text = "." + formatter.format(floatPart)
                        } else {
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).text = formatter.format(Math.round(routeMaxKmh))
                            this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_float_value_txt).text = ".0"
                        }
                        // Whole km/h capped at 100; for example, 130.2 becomes 130, and the bar is
                        // set to 100.
                        this.requireView().findViewById<ProgressBar>(R.id.fragment_round_progress_bar).progress = if (intResult > 100) 100 else intResult
                    } else {
                        this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).text = "-"
                        // The bar goes back to zero so it does not keep the fill from an earlier
                        // route.
                        this.requireView().findViewById<ProgressBar>(R.id.fragment_round_progress_bar).progress = 0
                    }
                } else { // No Routes recorded
                    this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).text = "-"
                    this.requireView().findViewById<ProgressBar>(R.id.fragment_round_progress_bar).progress = 0
                }
            } else {
                this.requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).text = "-"
                this.requireView().findViewById<ProgressBar>(R.id.fragment_round_progress_bar).progress = 0
            }
        })
    }
}
