/*
 * Shows a stolen-bike message screen: a header from the intent, an accordion list with the bike's
 * position and advice, and a map of the route driven since the theft. onCreate fills the list with
 * dash placeholders and starts a background reverse-geocoding lookup that later rewrites the first
 * item. When the map has finished initializing, it requests the free routes from the create date
 * up to the quit date, or up to now, and places the bike marker. requestMyFreeRoutesDone then
 * draws that route. The clear-theft button sends a MyEvents put, and success grays the button and
 * shows a dialog.
 */
package de.brisarix.eConnect.activities.messsages

import android.app.AlertDialog
import android.content.Context
import android.hardware.display.DisplayManager
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.MessagesActivity
import de.brisarix.eConnect.activities.messsages.viewhelper.AccordeonViewSimulator
import de.brisarix.eConnect.activities.messsages.viewhelper.ExpandableListItem
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.utils.ButtonHelper
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.BrisarixMapView
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Acts as the RestRequestHelperListener for its own requests, so RestRequestHelper reports back
 * through the done and fail methods below.
 */
class BikeWasStolenActivity : BaseActivity(), RestRequestHelperListener {
    /**
     * Started before each REST request and stopped in both the done and the fail callback of that
     * request.
     */
    private var mLoadingSpinner: ProgressDialogHelper? = null
    private lateinit var iccid: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_bike_was_stolen)

        val headerText =
            intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)
        val textView =
            findViewById<TextView>(R.id.activity_bike_was_stolen_header_txt)
        textView.text = headerText

        // Needs setContentView to have run, because it resizes the map view found in that layout.
        setLayoutSize()

        mLoadingSpinner =
            ProgressDialogHelper(this@BikeWasStolenActivity)

        // Order matters: the position item must sit at index 0, because updateText later
        // overwrites data[0].
        val dataArray = ArrayList<ExpandableListItem>()

        var text = getString(R.string.current_bike_position_full_text)

        // Placeholders stay empty until the address has been resolved
        text = text.replace("LOCATIONDEF", "-")
        text = text.replace("LONGDEF", "-")
        text = text.replace("LATDEF", "-")

        dataArray.add(
            ExpandableListItem(
                getString(R.string.current_bike_position),
                R.drawable.icon_arrow_right,
                text
            )
        )

        dataArray.add(
            ExpandableListItem(
                getString(R.string.do_that),
                R.drawable.icon_arrow_right,
                getString(R.string.do_that_explanation_stolen_text)
            )
        )

        val recyclerView =
            findViewById<RecyclerView>(R.id.activity_bike_was_stolen_expanding_list_view)
        AccordeonViewSimulator.fillRecyclerViewAsAccordeon(
            recyclerView,
            dataArray,
            this@BikeWasStolenActivity
        )

        // A missing extra gives a null String?, and toString turns it into the text "null".
        iccid = intent.getStringExtra(MessagesActivity.MESSAGES_ICCID).toString()

        // -1 marks a missing extra; the click handler then adds no event entry.
        val onlineNumber =
            intent.getIntExtra(MessagesActivity.MESSAGE_ONLINE_NUMBER, -1)

        // Runs after the list is filled and the iccid is set, since both are used by the
        // background lookup.
        updateText(App.get().myInfo, iccid, dataArray)

        // The map view is sent the saved state before init, and every lifecycle callback below is
        // forwarded to it as well.
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onCreate(
            savedInstanceState
        )
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview)
            .setMapFinishedInitListener(object :
                BrisarixMapView.OnMapFinishedInitListener {
                override fun onFinished() {
                    // The dates are read only once the map is ready, which is when the route
                    // request can be drawn.
                    val createDate = intent.getStringExtra(MessagesActivity.MESSAGES_CREATE_DATE)
                    val quitDate = intent.getStringExtra(MessagesActivity.MESSAGES_QUIT_DATE)

                    // A non-empty quit date bounds the request to the theft window, from
                    // createDate to quitDate.
                    if (quitDate != null && quitDate.isNotEmpty()) {
                        mLoadingSpinner?.startLoading()
                        RestRequestHelper.requestMyFreeRoutes(
                            this@BikeWasStolenActivity,
                            iccid, createDate, quitDate
                        )
                    } else {
                        // Theft not cleared yet: request the routes up to now (UTC)
                        mLoadingSpinner?.startLoading()
                        // The shared formatter is set to UTC before formatting, so the end bound
                        // "now" is written as UTC time.
                        DateHelper.yearMonthDayTime.timeZone = TimeZone.getTimeZone("UTC")
                        val now = DateHelper.yearMonthDayTime.format(Date())
                        RestRequestHelper.requestMyFreeRoutes(
                            this@BikeWasStolenActivity,
                            iccid, createDate, now
                        )
                    }

                    // Only a cleared theft, with a non-empty quit date, grays the button.
                    if (quitDate != null && quitDate.isNotEmpty()) {
                        ButtonHelper.setButtonToGray(
                            this@BikeWasStolenActivity,
                            findViewById<AppCompatButton>(R.id.activity_bike_was_moved_theft_cleared_btn)
                        )
                    }

                    // Runs after map initialization, because the marker and zoom need a ready map.
                    setBikePoint()
                }
            }
            ).init()

        findViewById<AppCompatButton>(R.id.activity_bike_was_moved_theft_cleared_btn).setOnClickListener {
            val myEvents = HashMap<String, Events>()
            val events = Events()
            events.quit_Date = "now"
            // The event is keyed by the message number as text, for example 17 becomes "17".
            if (onlineNumber != -1)
                myEvents[onlineNumber.toString()] = events

            val onlineEvents = MyEvents(myEvents)
            mLoadingSpinner?.startLoading()
            RestRequestHelper.putMyEvents(
                onlineEvents,
                this@BikeWasStolenActivity
            )
        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onPause()
    }

    override fun onStop() {
        super.onStop()
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onSaveInstanceState(
            outState
        )
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).onLowMemory()
    }

    /**
     * Walks the nested nullable route model, and a null at any level draws nothing; the spinner is
     * stopped first either way.
     */
    override fun requestMyFreeRoutesDone(routes: MyFreeRoutes?) {
        Log.d(TAG, "received free route: $routes")
        mLoadingSpinner?.stopLoading()

        routes?.let { haibikeroutes ->
            haibikeroutes.myfreeroutes?.let { hbfreeroutes ->
                hbfreeroutes.man_routes?.let { manroutes ->
                    manroutes.route_Detail_Info?.let { routpoints ->
                        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).addBlankRouteLayer(
                            routpoints
                        )
                        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).showLayer(
                            BrisarixMapView.MapLayerType.blankRoute
                        )
                        // Also called by setBikePoint, so the final view fits both the marker and
                        // the route, whichever arrives last.
                        findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).zoomShowAll()
                    }
                }
            }
        }
    }

    override fun requestMyFreeRoutesFail() {
        Log.e(TAG, "requestMyFreeRoutesFail")
        mLoadingSpinner?.stopLoading()
    }

    /**
     * Grays the button in the same way onFinished does for a theft that was already cleared, then
     * confirms with a dialog.
     */
    override fun requestMyEventsPutDone() {
        mLoadingSpinner?.stopLoading()

        ButtonHelper.setButtonToGray(
            this@BikeWasStolenActivity,
            findViewById<AppCompatButton>(R.id.activity_bike_was_moved_theft_cleared_btn)
        )

        AlertDialog.Builder(this@BikeWasStolenActivity)
            .setMessage(R.string.diebstahl_wurde_beendet)
            .setNeutralButton(R.string.close, null)
            .show()
    }

    /**
     * On failure only the spinner stops, and the button stays active so the user can try again.
     */
    override fun requestMyEventsPutFail() {
        mLoadingSpinner?.stopLoading()
    }

    /**
     * Reads the cached App myInfo without a request; with no GPS entry for this iccid, no marker
     * is set.
     */
    private fun setBikePoint() {
        App.get().myInfo?.my_Info?.get(iccid)?.gps?.let { gps ->
            findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).setBikeMarker(
                LatLng(
                    gps.last_Lat, gps.last_Lon
                )
            )
            findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview).zoomShowAll()
        }
    }

    // Makes the map as tall as the screen is wide
    private fun setLayoutSize() {
        // If the cast fails, the result is null and the map keeps its layout height.
        val service = getSystemService (Context.DISPLAY_SERVICE) as? DisplayManager

        service?.let { displayManager ->
            val realDisplay = displayManager.displays.first()
            val metrics = DisplayMetrics()

            // The real metrics give the full display size, so on a display 1080 px wide the map
            // becomes 1080 px tall.
            realDisplay.getRealMetrics(metrics)
            val width = metrics.widthPixels
            val layout =
                findViewById<BrisarixMapView>(R.id.activity_bike_was_stolen_mapview)
            layout.layoutParams.height = width
        }
    }

    private fun updateText(
        myinfo: MyInfo?,
        iccid: String,
        data: ArrayList<ExpandableListItem>
    ) {
        // Without GPS data for this iccid, the position item keeps its dash placeholders.
        myinfo?.my_Info?.get(iccid)?.gps?.let { gps ->
            // Reverse geocoding blocks, so it runs off the UI thread
            AsyncTask.execute {
                val geocoder = Geocoder(this@BikeWasStolenActivity, Locale.getDefault())

                // An IOException from the geocoder is swallowed, which leaves the dashes in place.
                try {
                    // Asks for at most one address for the last known coordinates.
                    val fromLocationsArray = geocoder.getFromLocation(gps.last_Lat, gps.last_Lon, 1)!!

                    // Only a single match updates the text; an empty result leaves the
                    // placeholders.
                    if (fromLocationsArray.size == 1) {
                        runOnUiThread {
                            val address = fromLocationsArray[0].getAddressLine(0)
                            // Rebuilt from the template instead of the current text, because the
                            // dashes in the current text can no longer be told apart.
                            var text = getString(R.string.current_bike_position_full_text)

                            text = text.replace("LOCATIONDEF", address)
                            text = text.replace(
                                "LONGDEF",
                                gps.last_Lon.toString()
                            )
                            text = text.replace(
                                "LATDEF",
                                gps.last_Lat.toString()
                            )

                            // Index 0 is the position item added first in onCreate.
                            data[0].text = text

                            // The list item was changed in place, so the adapter must be told to
                            // redraw it.
                            findViewById<RecyclerView>(R.id.activity_bike_was_stolen_expanding_list_view).adapter?.notifyDataSetChanged()
                        }
                    }
                } catch (ignored: IOException) {
                }
            }
        }
    }

    companion object {
        /**
         * The class name is used as the log tag in the route callbacks.
         */
        private val TAG = BikeWasStolenActivity::class.java.name
    }
}
