/*
 * Shows one recorded route in detail. The route number comes from the launching intent, and each
 * lifecycle callback is passed on to the embedded map view. Once the map reports that it has
 * finished initialising, the whole route is requested for the current ICCID while a progress
 * dialog runs. The answer arrives in requestManRoutesDone, which reads the routes cached on App,
 * fills in distance, duration, time span, date and name, draws the route and stops the dialog.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.widget.RelativeLayout

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.BrisarixMapView
import de.brisarix.eConnect.utils.ProgressDialogHelper

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import kotlinx.android.synthetic.main.activity_trip_details.*

import java.text.DecimalFormat
import java.util.Locale

class TripDetailsActivity : BaseActivity(), RestRequestHelperListener {
    var routeNumber: String? = null
    private var progressDialogHelper: ProgressDialogHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_trip_details)
        // The route number is the key looked up in man_routes and is passed on to the map details
        // screen; it stays null if the extra is missing.
        routeNumber = intent.getStringExtra(ROUTE_NUMBER_PARAM)
        // Stores this instance in the companion's static field, which setLayoutSize reads to reach
        // the display service.
        activity = this@TripDetailsActivity

        setLayoutSize()

        activity_trip_details_mapview.onCreate(savedInstanceState)
        // The request starts only after the map has initialised, so the route layer is added to a
        // ready map; nothing is requested while no ICCID is set.
        activity_trip_details_mapview.setMapFinishedInitListener(object : BrisarixMapView.OnMapFinishedInitListener {
            override fun onFinished() {
                if (App.get().currentICCID != null) {
                    progressDialogHelper!!.startLoading()

                    RestRequestHelper.requestWholeManRoute(this@TripDetailsActivity, App.get().currentICCID, routeNumber)
                }
            }
        }).init()

        //map details btn
        activity_trip_details_map_details_img_btn.setOnClickListener {
            val intent = Intent(this@TripDetailsActivity, TripMapDetailsActivity::class.java)
            intent.putExtra(ROUTE_NUMBER_PARAM, routeNumber)
            startActivity(intent)
        }

        progressDialogHelper = ProgressDialogHelper(this)
    }

    override fun onStart() {
        super.onStart()
        // The map view needs each activity lifecycle call forwarded to it, in the same order the
        // activity receives them.
        activity_trip_details_mapview.onStart()
    }

    override fun onResume() {
        super.onResume()
        activity_trip_details_mapview.onResume()
    }

    override fun onPause() {
        super.onPause()
        activity_trip_details_mapview.onPause()
    }

    override fun onStop() {
        super.onStop()
        activity_trip_details_mapview.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activity_trip_details_mapview.onSaveInstanceState(outState)
    }

    public override fun onLowMemory() {
        super.onLowMemory()
        activity_trip_details_mapview.onLowMemory()
    }

    private fun setLayoutSize() {
        // Returns without resizing if the static activity is null or the service is not a
        // DisplayManager.
        val displayManager = activity?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager ?: return

        val display = displayManager.displays.first()
        val dm = DisplayMetrics()
        // Real metrics give the full physical width, including system bars.
        display.getRealMetrics(dm)

        val widthPixels = dm.widthPixels

        val layout = findViewById<RelativeLayout>(R.id.activity_trip_details_route_fragment)
        val lp = layout.layoutParams
        // The height is set equal to the screen width, so the route area is square: on a 1080 px
        // wide screen it becomes 1080 px high.
        lp.height = widthPixels
    }

    override fun onDestroy() {
        super.onDestroy()

        activity_trip_details_mapview.onDestroy()

        progressDialogHelper!!.stopLoading()
        progressDialogHelper = null
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    // RESPONSE //
    public override fun requestManRoutesDone() {
        val manRoutes = App.get().manRoutes
        if (manRoutes != null) {
            val routeDetails = manRoutes.man_routes?.get(routeNumber)

            if (routeDetails != null && (routeDetails.route_CAN_km != null || routeDetails.route_GPS_km != null)) {
                // The CAN distance wins unless it is null or exactly zero; otherwise the GPS
                // distance is shown, or the zero CAN one when there is none. Either is rounded to
                // one decimal first, so 12.97 shows "13" and ".0".
                if (routeDetails.route_CAN_km != null && routeDetails.route_CAN_km != 0.0) {
                    // Example: 12.34 becomes round(123.4) = 123, then 12.3, so the integer view
                    // shows "12" and the fraction view ".3".
                    val km = Math.round(routeDetails.route_CAN_km!! * 10) / 10.0
                    activity_trip_details_map_km_view.text = decfWithoutDouble.format(Math.floor(km))
                    activity_trip_details_map_km_view_double_value.text = "." + decfWithoutDouble.format(km % 1f * 10)
                } else {
                    // The !! is reached only when GPS is null, and in that case the outer check
                    // ensures CAN is not null.
                    val km = Math.round((routeDetails.route_GPS_km ?: routeDetails.route_CAN_km!!) * 10) / 10.0
                    activity_trip_details_map_km_view.text = decfWithoutDouble.format(Math.floor(km))
                    activity_trip_details_map_km_view_double_value.text = "." + decfWithoutDouble.format(km % 1f * 10)
                }

                if (routeDetails.route_Start != null && routeDetails.route_Stop != null) {
                    if (routeDetails.man_Duration_Sec != null) {
                        // With whole seconds, 5430 gives 5430/3600 = 1 and 5430/60 % 60 = 30,
                        // shown as "01:30".
                        activity_trip_details_drive_time_txt.text = twoDecimals.format(routeDetails.man_Duration_Sec!! / 3600) + ":" +
                                twoDecimals.format(routeDetails.man_Duration_Sec!! / 60 % 60)
                    }

                    // Only the German locale appends the clock string after the time span.
                    if (Locale.getDefault().language == "de")
                        activity_trip_details_time_txt.text = DateHelper.simpleDateFormatTime.format(DateHelper.yearMonthDayTime.parse(routeDetails.route_Start!!)) + " - " +
                                DateHelper.simpleDateFormatTime.format(DateHelper.yearMonthDayTime.parse(routeDetails.route_Stop!!)) + " " + getString(R.string.clock)
                    else
                        activity_trip_details_time_txt.text = DateHelper.simpleDateFormatTime.format(DateHelper.yearMonthDayTime.parse(routeDetails.route_Start!!)) + " - " +
                                DateHelper.simpleDateFormatTime.format(DateHelper.yearMonthDayTime.parse(routeDetails.route_Stop!!))

                    // The date shown is taken from the start timestamp alone.
                    activity_trip_details_date_txt.text = DateHelper.dayMonthYearDateFormat.format(DateHelper.yearMonthDayTime.parse(routeDetails.route_Start!!))

                    activity_trip_details_map_from_to_txt.text = routeDetails.route_Name
                }
            }

            // Drawing the route depends only on route_Detail_Info, not on the distance checks
            // above.
            if (routeDetails != null && routeDetails.route_Detail_Info != null) {
                activity_trip_details_mapview.addBlankRouteLayer(routeDetails.route_Detail_Info!!)
                activity_trip_details_mapview.showLayer(BrisarixMapView.MapLayerType.blankRoute)

                // Zooms after the layer is shown so that the whole route fits in view.
                activity_trip_details_mapview.zoomShowAll()
            }

            // The helper is null after onDestroy, so a response that arrives late skips this.
            if (progressDialogHelper != null) progressDialogHelper!!.stopLoading()
        }
    }

    companion object {
        val ROUTE_NUMBER_PARAM = "ROUTE_NUMBER_PARAM"
        val PARAM_BUNDLE = "PARAM_BUNDLE"
        /**
         * "#" prints no fractional digits, so each value is formatted as a whole number.
         */
        private val decfWithoutDouble = DecimalFormat("#")
        var activity: TripDetailsActivity? = null
        /**
         * Pads to at least two digits: 5 gives "05" and 123 stays "123".
         */
        private val twoDecimals: DecimalFormat = DecimalFormat("00")
    }
}
