/*
 * Shows a bike's finished trips for one chosen month as a list, with totals for distance, trip
 * count and riding time. onCreate asks RestRequestHelper for the current month's routes and
 * observes the app's currentManRoutes; each change runs myDataUpdate, which rebuilds every row
 * from App.get().manRoutes and swaps in a new adapter. The month dialog sends a new request and
 * sets currentMonth, which decides whether total time comes from the per-month figure in myInfo or
 * is summed from the routes. The RestRequestHelperListener callbacks only stop the loading spinner
 * started with each request.
 */
package de.brisarix.eConnect.activities

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.DecimalFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class MyTripsListActivity : BaseActivity(), RestRequestHelperListener {


    companion object {
        /**
         * At most one fraction digit with no trailing zero, e.g. 12.34 gives "12.3" and 8.0 gives
         * "8"; the output follows the default locale, so the separator may be a comma, which
         * getDistanceOfShowingValues undoes before adding.
         */
        private val decf: DecimalFormat = DecimalFormat("#.#")
        /**
         * Pads to at least two digits, e.g. 5 gives "05" and 123 stays "123"; used for hours,
         * minutes and month numbers.
         */
        private val twoDecimals: DecimalFormat = DecimalFormat("00")


        /**
         * Turns every route in App.get().manRoutes into a display row, keeps finished trips, sorts
         * them newest first with a negated date comparison and numbers them; returns an empty list
         * when App, manRoutes or man_routes is null.
         */
        private fun getAllRoutesAsMyTripsListInformationArray(activity: MyTripsListActivity)
                : ArrayList<MyTripsListInformatin> {
            val myTripsListInformatinList = ArrayList<MyTripsListInformatin>()

            App.get()?.manRoutes?.man_routes?.forEach { manRouteEntry ->
                run {
                    val singleTrip = MyTripsListInformatin()

                    // Sets UTC on the shared formatter so route timestamps are read as UTC; the
                    // setting stays on that formatter, so the sort below and the time sum in
                    // myDataUpdate parse with it too.
                    DateHelper.yearMonthDayTime.timeZone = TimeZone.getTimeZone("UTC")
                    singleTrip.date = DateHelper.dayMonthYearDateFormat.format(
                        DateHelper.yearMonthDayTime.parse(manRouteEntry.value.route_Start))

                    // Coordinates are copied only as a full set of four; otherwise all four stay
                    // null, so a row never holds partial coordinates.
                    if (manRouteEntry.value.start_Lat != null
                        && manRouteEntry.value.start_Lon != null
                        && manRouteEntry.value.stop_Lat != null
                        && manRouteEntry.value.stop_Lon != null) {
                        singleTrip.startLat = manRouteEntry.value.start_Lat
                        singleTrip.startLon = manRouteEntry.value.start_Lon
                        singleTrip.stopLat = manRouteEntry.value.stop_Lat
                        singleTrip.stopLon = manRouteEntry.value.stop_Lon
                    }

                    singleTrip.name = manRouteEntry.value.route_Name

                    // With both distances missing, distance stays null; the adapter then shows "0
                    // km" and the total skips the row.
                    if (manRouteEntry.value.route_CAN_km != null
                        || manRouteEntry.value.route_GPS_km != null) {

                        // CAN distance is preferred unless it is missing or zero
                        val transferDistance =
                                when {
                                    // A CAN value of exactly 0.0 counts as missing, so GPS is
                                    // used unless it is missing too. Example: CAN 0.0 and GPS
                                    // 12.34 give "12.3"; CAN 8.0 and GPS 9.1 give "8".
                                    manRouteEntry.value.route_CAN_km != null
                                        && manRouteEntry.value.route_CAN_km!! != 0.0 ->
                                        manRouteEntry.value.route_CAN_km
                                    else -> manRouteEntry.value.route_GPS_km ?: manRouteEntry.value.route_CAN_km
                                }

                        singleTrip.distance = decf.format(transferDistance)
                    }

                    if (manRouteEntry.value.route_Stop != null) {
                        // For a German locale the clock string is appended after the start–stop
                        // range; other languages get only the range.
                        if (Locale.getDefault().language == "de") {
                            singleTrip.time =
                                DateHelper.simpleDateFormatTime.format(
                                    DateHelper.yearMonthDayTime.parse(
                                        manRouteEntry.value.route_Start
                                    )
                                ) +
                                " - " +
                                DateHelper.simpleDateFormatTime.format(
                                    DateHelper.yearMonthDayTime.parse(
                                        manRouteEntry.value.route_Stop
                                    )
                                ) + " " + activity.getString(R.string.clock)
                        } else {
                            singleTrip.time =
                                DateHelper.simpleDateFormatTime.format(
                                    DateHelper.yearMonthDayTime.parse(
                                        manRouteEntry.value.route_Start
                                    )
                                ) +
                                " - " +
                                DateHelper.simpleDateFormatTime.format(
                                    DateHelper.yearMonthDayTime.parse(
                                        manRouteEntry.value.route_Stop))
                        }
                    }

                    // The raw start and stop strings are kept for the filter and sort below;
                    // routeNumber is the map key that a row tap passes on to TripDetailsActivity.
                    singleTrip.startTime = manRouteEntry.value.route_Start
                    singleTrip.stopTime = manRouteEntry.value.route_Stop
                    singleTrip.routeDetails = manRouteEntry.value
                    singleTrip.routeNumber = manRouteEntry.key

                    // only finished trips are listed
                    if (singleTrip.stopTime != null) {
                        myTripsListInformatinList.add(singleTrip)
                    }
                }
            }

            // newest trips first
            myTripsListInformatinList.sortWith<MyTripsListInformatin>(Comparator { t1, t2 ->
                -1 * DateHelper.yearMonthDayTime.parse(t1.startTime)
                    .compareTo(DateHelper.yearMonthDayTime.parse(t2.startTime))
            })

            // the newest trip gets the highest number
            var tripNumber = myTripsListInformatinList.size
            // Example: with three trips sorted newest first, the rows get the trip label with 3, 2
            // and 1 in that order.
            for (trip in myTripsListInformatinList) {
                trip.tripNumber = activity.getString(R.string.trip) + " " + tripNumber
                tripNumber--
            }

            return myTripsListInformatinList
        }



        /**
         * Parses a "month.year" string with monthYearDateFormat and returns the localized month
         * name followed by the year; onCreate passes an unpadded month and the dialog a two-digit
         * one, so the format has to accept both.
         */
        private fun setTextForSelectDateView(yearMonthValueFromMonthPicker: String, activity: Activity): String {
            val date = DateHelper.monthYearDateFormat.parse(
                yearMonthValueFromMonthPicker)
            return DateHelper.getLocalMonthName.format(
                date) + " " + DateHelper.yearDateFormat.format(date)
        }
    }


    /**
     * One list row: display strings already formatted for the adapter, plus the raw start and stop
     * strings and the route used for sorting and opening details; every field is nullable with a
     * default so rows are filled one field at a time.
     */
    data class MyTripsListInformatin(
        var tripNumber: String? = null,
        var startLat: Double? = null,
        var startLon: Double? = null,
        var stopLat: Double? = null,
        var stopLon: Double? = null,
        var date: String? = null,
        var name: String? = null,
        var distance: String? = null,
        var time: String? = null,
        var startTime: String? = null,
        var stopTime: String? = null,
        var routeDetails: RouteDetails? = null,
        var routeNumber: String? = null
    )


    /**
     * Created in onCreate; started with each route request and stopped by either listener
     * callback.
     */
    private var mLoadingSpinner: ProgressDialogHelper? = null
    /**
     * Stays true until the dialog picks a month and year other than today's; selects the source of
     * the total time in myDataUpdate.
     */
    private var currentMonth = true


    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to this activity's
     * views.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mLoadingSpinner = ProgressDialogHelper(this)
        setContentView(R.layout.activity_my_trips_list)
        // Has to run after setContentView, because it looks up the header layout in the inflated
        // views.
        setLayoutSize()

        val onClickListenerOpenDialog = View.OnClickListener{
            createDialogWithoutDateField().show()
        }
        findViewById<TextView>(R.id.activity_my_trips_list_date_selector)
            .setOnClickListener(onClickListenerOpenDialog)
        val tripselectLayout = findViewById<LinearLayout>(R.id.activity_my_trips_list_select_date)
        tripselectLayout.setOnClickListener(onClickListenerOpenDialog)
        // The observer is bound to this activity's lifecycle, so myDataUpdate only runs while the
        // activity is active and stops after it is destroyed.
        App.get()?.manRoutesViewModel?.currentManRoutes?.observe(this, Observer {
            myDataUpdate()
        })


        // Calendar.MONTH is zero-based, hence the +1; here the month is not padded, so month 3
        // gives "year-3-01", while the dialog sends "year-03-01".
        val cal = Calendar.getInstance()
        val year = cal.get(Calendar.YEAR)
        val month = cal.get(Calendar.MONTH) + 1
        RestRequestHelper.requestManRoute(
            this,
            App.get().currentICCID,
            year.toString() + "-" + month.toString() + "-01"
        )
        mLoadingSpinner?.startLoading()

        findViewById<TextView>(R.id.activity_my_trips_list_date_selector)
            .text = setTextForSelectDateView("$month.$year", this)
    }


    /**
     * Rebuilds all figures and the whole adapter from the current App state on every call instead
     * of updating rows in place.
     */
    private fun myDataUpdate() {
        val values: ArrayList<MyTripsListInformatin> = getAllRoutesAsMyTripsListInformationArray(this)

        findViewById<TextView>(R.id.activity_my_trips_list_total_distance_txt).text =
            getDistanceOfShowingValues(values) + " " + getString(R.string.km)
        findViewById<TextView>(R.id.activity_my_trips_list_number_trips_txt).text =
            values.size.toString()

        val myInfo = App.get().myInfo.my_Info
        // Without myInfo or an entry for the current ICCID, the total time text keeps its previous
        // value.
        if (myInfo != null
            && App.get().currentICCID != null
            && myInfo.containsKey(App.get().currentICCID)) {
            if (currentMonth) {
                val showingTimeInSec = myInfo[App.get().currentICCID]!!.routes.time_this_month_in_sec

                findViewById<TextView>(R.id.activity_my_trips_list_total_time_txt).text =
                    twoDecimals.format(showingTimeInSec / 3600) + ":" +
                        twoDecimals.format(showingTimeInSec / 60 % 60) + " h"
            } else {
                // sum up the durations of all finished routes of the selected month
                var accumulatedRouteTime = 0L
                // Adds up the same finished routes the list shows, as stop minus start in
                // milliseconds.
                App.get().manRoutes?.man_routes?.forEach{route ->
                    if (route.value.route_Stop != null) {
                        accumulatedRouteTime +=
                            DateHelper.yearMonthDayTime.parse(route.value.route_Stop).time -
                                DateHelper.yearMonthDayTime.parse(route.value.route_Start).time
                    }
                }

                // Milliseconds become seconds before formatting, e.g. 7,384,000 ms is 7384 s,
                // which gives 7384/3600 = 2 and 7384/60 % 60 = 3, shown as "02:03 h"; hours do not
                // wrap, so 90000 s shows "25:00 h".
                accumulatedRouteTime/=1000
                findViewById<TextView>(R.id.activity_my_trips_list_total_time_txt).text =
                    twoDecimals.format(accumulatedRouteTime/3600) + ":" +
                        twoDecimals.format(accumulatedRouteTime/60%60) + " h"
            }
        }

        findViewById<ListView>(R.id.activity_my_trips_list_listview).adapter =
            MyTripsListAdapter(this, values)
        findViewById<ListView>(R.id.activity_my_trips_list_listview).invalidate()
    }


    /**
     * Parses the formatted row distances back into numbers: commas become dots, and unparsable
     * text counts as 0, e.g. "12,3" and "8" sum to 20.3, formatted again with decf.
     */
    private fun getDistanceOfShowingValues(showingValues: ArrayList<MyTripsListInformatin>): String {
        var sumDistance = .0
        for (single in showingValues) {
            if (single.distance != null) {
                sumDistance += single.distance!!.replace(",", ".").toDoubleOrNull() ?: .0
            }
        }
        return decf.format(sumDistance)
    }


    /**
     * Sizes the header to the real width of the first display minus the width of the header's
     * second child, with height at width / 1.61; e.g. 1080 px and a 40 px child give 1040 by 645;
     * when no DisplayManager is available, nothing changes.
     */
    private fun setLayoutSize() {
        val manager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

        if (manager != null) {
            val displays = manager.displays

            val disp = displays.first()
            val outMetrics = DisplayMetrics()
            disp.getRealMetrics(outMetrics)
            var width = outMetrics.widthPixels
            val headerSpacer = findViewById<RelativeLayout>(R.id.activity_my_trips_list_header_layout)
                .getChildAt(1)

            findViewById<RelativeLayout>(R.id.activity_my_trips_list_header_layout).layoutParams.width =
                width - headerSpacer.layoutParams.width
            findViewById<RelativeLayout>(R.id.activity_my_trips_list_header_layout).layoutParams.height =
                ((width - headerSpacer.layoutParams.width) / 1.61).toInt()
        }
    }


    /**
     * The resource id is -1 because getView inflates its own row layout; convertView is not
     * reused, so each call inflates a fresh row.
     */
    private class MyTripsListAdapter(
        val ctx: Activity,
        val values: List<MyTripsListInformatin>
    ): ArrayAdapter<MyTripsListInformatin>(ctx, -1, values) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val rowView = inflater.inflate(R.layout.item_my_trip_layout, parent, false)

            // A tap opens TripDetailsActivity with this row's route number and an empty bundle
            // under PARAM_BUNDLE.
            rowView.setOnClickListener{
                val intent = Intent(ctx, TripDetailsActivity::class.java)
                intent.putExtra(TripDetailsActivity.ROUTE_NUMBER_PARAM, values[position].routeNumber)
                val bundleToGivePlatformConfiguration = Bundle()
                intent.putExtra(TripDetailsActivity.PARAM_BUNDLE, bundleToGivePlatformConfiguration)
                ctx.startActivity(intent)
            }

            rowView.findViewById<TextView>(R.id.item_my_trip_layout_trip_number).
                text = values[position].tripNumber
            rowView.findViewById<TextView>(R.id.item_my_trip_layout_trip_date).
                text = values[position].date
            rowView.findViewById<TextView>(R.id.item_my_trip_layout_trip_title).
                text = values[position].name
            // A row without a distance shows "0 km" so it never reads "null km".
            if (values[position].distance == null) {
                rowView.findViewById<TextView>(R.id.item_my_trip_layout_trip_distance).
                    text = "0 km"
            } else {
                rowView.findViewById<TextView>(R.id.item_my_trip_layout_trip_distance).
                    text = values[position].distance + " km"
            }
            rowView.findViewById<TextView>(R.id.item_my_trip_layout_trip_from_to_time).
                text = values[position].time
            return rowView
        }
    }


    /**
     * Builds the month and year picker dialog; month names come from parsing "01" to "12" with
     * monthDateFormat and formatting them as localized names, one for each picker value from 1 to
     * 12.
     */
    private fun createDialogWithoutDateField(): Dialog {
        val cal = Calendar.getInstance()
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_year_month_picker)
        val yearPicker = dialog.findViewById<NumberPicker>(R.id.dialog_year_month_picker_year_picker)
        val monthPicker = dialog.findViewById<NumberPicker>(R.id.dialog_year_month_picker_month_picker)
        monthPicker.displayedValues = arrayOf(
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("01")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("02")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("03")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("04")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("05")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("06")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("07")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("08")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("09")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("10")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("11")),
            DateHelper.getLocalMonthName
                .format(DateHelper.monthDateFormat.parse("12")))
        monthPicker.minValue = 1
        monthPicker.maxValue = 12
        // The year range runs from 0 to the current year and starts on the current year; wrapping
        // is off so scrolling past the current year does not jump to 0.
        yearPicker.maxValue = cal.get(Calendar.YEAR)
        yearPicker.value = cal.get(Calendar.YEAR)
        yearPicker.minValue = 0
        yearPicker.wrapSelectorWheel = false

        val dateSet = dialog.findViewById<View>(R.id.dialog_year_month_picker_waiting_period_set)
        dateSet.setOnClickListener{
            // Confirming updates the label, requests routes for the first day of the chosen month
            // with a two-digit month, starts the spinner, and sets currentMonth only when both
            // month and year match today.
            var year = yearPicker.value
            findViewById<TextView>(R.id.activity_my_trips_list_date_selector)
                .text = setTextForSelectDateView(
                    twoDecimals.format(monthPicker.value) + "." + yearPicker.value, this)
            RestRequestHelper.requestManRoute(
                this,
                App.get().currentICCID,
                year.toString() + "-" + twoDecimals.format(monthPicker.value) + "-01"
            )
            mLoadingSpinner?.startLoading()
            currentMonth = cal.get(Calendar.MONTH) + 1 == monthPicker.value &&
                cal.get(Calendar.YEAR) == yearPicker.value
            dialog.dismiss()
        }

        val dateCancel = dialog.findViewById<View>(R.id.dialog_year_month_picker_waiting_period_cancel)
        dateCancel.setOnClickListener{
            dialog.dismiss()
        }

        return dialog
    }

    override fun requestManRoutesDone() {
        // Skips the spinner once the activity is destroyed, since a request can finish after the
        // user has left the screen.
        if (!isDestroyed) {
            mLoadingSpinner?.stopLoading()
        }
    }

    /**
     * A failed request only stops the spinner; the list and totals keep whatever App state they
     * were last built from.
     */
    override fun requestManRoutesFailed() {
        if (!isDestroyed) {
            mLoadingSpinner?.stopLoading()
        }
    }
}
