/*
 * Shows one trip's average speed in a round progress tile. Each onStart writes the fixed labels
 * and replaces its observer on the shared currentManRoutes LiveData. The observer takes the route
 * picked by TripDetailsActivity's routeNumber, divides distance by drive time, splits the result
 * into an integer view and a tenths view, and fills the progress bar. A missing route, missing
 * details or a zero duration show "-" and an empty bar.
 */
package de.brisarix.eConnect.fragments.tripdetail

import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractProgressView
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import java.text.DecimalFormat
import java.util.Random

class TripDetailAverageSpeedFragment : AbstractProgressView() {
    override fun onStart() {
        super.onStart()
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_top).setText(R.string.fragment_trip_detail_average_speed_average)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).setText(R.string.fragment_trip_detail_average_speed_speed)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_bottom).setText(R.string.fragment_trip_detail_average_speed_unit)

        // Removing first keeps repeated onStart calls from stacking observers that would each
        // redraw the tile.
        App.get().manRoutesViewModel?.currentManRoutes?.removeObservers(this)
        App.get().manRoutesViewModel?.currentManRoutes?.observe(this, Observer{route: ManRoute? ->
            if (route != null) {
                val routeDetails: RouteDetails? = route.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)

                // A positive duration is required so the division below never divides by zero.
                if (routeDetails != null && routeDetails.drive_Duration_Sec != null && routeDetails.drive_Duration_Sec!! > 0) {
                    var distance = 0.0

                    // CAN distance wins when it is positive; otherwise GPS is used, and with
                    // neither of them the speed comes out as 0.
                    if (routeDetails.route_CAN_km != null && routeDetails.route_CAN_km!! > 0) {
                        distance = routeDetails.route_CAN_km!!
                    } else if (routeDetails.route_GPS_km != null) {
                        distance = routeDetails.route_GPS_km!!
                    }

                    // Seconds become hours, so 12 km over 1800 s gives 12 / 0.5 = 24 km/h.
                    val speed = distance / ((routeDetails.drive_Duration_Sec!!.toFloat()) / 3600f)
                    val df = DecimalFormat("#")
                    // The tenths digit as a double: 23.47 gives 4.7, which DecimalFormat("#")
                    // rounds to "5", so the tile reads 23.5.
                    val restFloat = (speed % 1f) * 10

                    // From 9.5 on, the tenths would round to 10, so 23.97 instead shows
                    // round(speed) = 24 with ".0".
                    if (restFloat < 9.5) {
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).setText(df.format(Math.floor(speed)))
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_float_value_txt).setText("." + df.format(restFloat))
                    } else {
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).setText(df.format(Math.round(speed)))
                        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_float_value_txt).setText(".0")
                    }

                    //Todo Brauchen wir hier noch einen Bezugswert ???
                    var progressvalue: Int = 0
                    // The bar value is clamped to 100 and truncated, so 24.9 km/h sets progress
                    // 24.
                    if (speed <= 100.0) progressvalue = speed.toInt() else progressvalue = 100
                    view!!.findViewById<ProgressBar>(R.id.fragment_round_progress_bar).setProgress(progressvalue)
                } else {
                    view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).setText("-")
                    view!!.findViewById<ProgressBar>(R.id.fragment_round_progress_bar).setProgress(0)
                }
            } else {
                view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).setText("-")
                view!!.findViewById<ProgressBar>(R.id.fragment_round_progress_bar).setProgress(0)
            }
        })
    }

    fun ClosedRange<Int>.random(): Int =
        Random().nextInt(endInclusive + 1 - start) + start

    /**
     * Only sizes the tile to the first trip-details row; the labels are written in onStart.
     */
    override fun createViewFillData() {
        setLayoutSize(R.id.activity_trip_details_row_1_fragment)
    }
}
