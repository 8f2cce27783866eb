/*
 * Shows a "bike was moved" message with a header, a two-item accordion and a map carrying bike and
 * user markers. Bike data comes from App's current info, looked up by the intent's iccid. It is
 * refreshed through the observed view model and, when the bike entry is absent, by a REST info
 * request whose callback redraws the bike marker. While resumed with fine location granted, the
 * activity binds to and starts LocationService, and each location result redraws both markers.
 * Every lifecycle callback forwards to the map view.
 */
package de.brisarix.eConnect.activities.messsages

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.Log

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.activities.MessagesActivity
import de.brisarix.eConnect.activities.messsages.viewhelper.AccordeonViewSimulator
import de.brisarix.eConnect.activities.messsages.viewhelper.ExpandableListItem
import de.brisarix.eConnect.rest.RestRequestHelper
import de.brisarix.eConnect.rest.RestRequestHelperListener
import de.brisarix.eConnect.services.LocationService
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.BrisarixMapView
import de.brisarix.eConnect.utils.ProgressDialogHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

import kotlinx.android.synthetic.main.activity_bike_was_moved.*

import java.io.IOException
import java.text.ParseException
import java.util.Locale

class BikeWasMovedActivity : BaseActivity(), RestRequestHelperListener {

    /**
     * Set in onCreate from the intent; a missing extra becomes the text "null" through Kotlin's
     * nullable toString.
     */
    private lateinit var iccid: String
    private var mLoadingSpinner: ProgressDialogHelper? = null
    /**
     * Latest fix from the bound LocationService callback; stays null until the first result, and
     * setLocationPoint draws nothing while it is null.
     */
    private var lastReceivedLocation: Location? = null

    companion object {
        private val TAG = BikeWasMovedActivity::class.java.name
    }

    /**
     * The free-routes result is only logged here; the sole effect is stopping the spinner.
     */
    override fun requestMyFreeRoutesDone(value: MyFreeRoutes?) {
        Log.d(TAG, "received free route: $value")
        mLoadingSpinner?.stopLoading()
    }

    override fun requestMyFreeRoutesFail() {
        Log.e(TAG, "requestMyFreeRoutesFail")
        mLoadingSpinner?.stopLoading()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bike_was_moved)

        val headerText = intent.getStringExtra(MessagesActivity.MESSAGES_TEXT)
        activity_bike_was_moved_header_txt.text = headerText
        // Must follow setContentView, because it changes the layout params of the map view
        // inflated there.
        setLayoutSize()

        val myBikeStartDate = intent.getStringExtra(MessagesActivity.MESSAGES_CREATE_DATE)
        val myBikeQuitDate = intent.getStringExtra(MessagesActivity.MESSAGES_QUIT_DATE)
        iccid = intent.getStringExtra(MessagesActivity.MESSAGES_ICCID).toString()

        mLoadingSpinner = ProgressDialogHelper(this)
        // The free-routes request is sent only when a quit date is present. Both its success and
        // failure callbacks stop this spinner.
        if (myBikeQuitDate != null && myBikeQuitDate.isNotEmpty()) {
            mLoadingSpinner?.startLoading()
            RestRequestHelper.requestMyFreeRoutes(this, iccid, myBikeStartDate, myBikeQuitDate)
        }

        val dataSource = ArrayList<ExpandableListItem>()
        // The placeholders are blanked with "-" so the item reads sensibly until updateText's
        // geocoder result overwrites dataSource[0].text.
        val time = lastPositionTime()
        var lastBikePositionText = getString(R.string.current_bike_position_full_text) + "\n" + time
        lastBikePositionText = lastBikePositionText.replace("LOCATIONDEF", "-")
        lastBikePositionText = lastBikePositionText.replace("LONGDEF", "-")
        lastBikePositionText = lastBikePositionText.replace("LATDEF", "-")
        // This item must be added first, since updateText writes the geocoded position into index
        // 0.
        dataSource.add(ExpandableListItem(getString(R.string.last_bike_position), R.drawable.icon_arrow_right, lastBikePositionText))

        val doThatText = getString(R.string.do_that)
        val doThatExplenationText = getString(R.string.do_that_explanation_text)
        dataSource.add(ExpandableListItem(doThatText, R.drawable.icon_arrow_right, doThatExplenationText))

        // Each value the view model emits reruns updateText against the same dataSource list, with
        // this activity as lifecycle owner.
        App.get().myInfoViewModel?.currentMyInfo?.observe(this) { myInfo ->
            updateText(myInfo, iccid, dataSource)
        }

        //accordeon
        AccordeonViewSimulator.fillRecyclerViewAsAccordeon(findViewById(R.id.activity_bike_was_moved_expanding_list_view), dataSource, this)

        // Also run once with the app's current info, so the text and bike marker don't wait for an
        // observed change.
        updateText(App.get().myInfo, iccid, dataSource)

        //map
        activity_bike_was_moved_mapview.onCreate(savedInstanceState)
        // After map init, either asks for fine location with request code 1000 or, when granted,
        // draws the user marker (only if a fix already arrived) and the bike marker.
        activity_bike_was_moved_mapview.setMapFinishedInitListener(object : BrisarixMapView.OnMapFinishedInitListener {
            override fun onFinished() {
                if (ContextCompat.checkSelfPermission(this@BikeWasMovedActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "Permission not granted, request fine location")
                    ActivityCompat.requestPermissions(this@BikeWasMovedActivity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1000)
                } else {
                    Log.d(TAG, "Permission granted, set location point with the last known position")
                    setLocationPoint()
                    setBikePoint()
                }
            }
        }).init()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        activity_bike_was_moved_mapview.onLowMemory()
    }

    override fun onDestroy() {
        super.onDestroy()
        activity_bike_was_moved_mapview.onDestroy()
        // mServiceIntent exists only if onResume once saw the permission granted, so the check
        // avoids an uninitialized lateinit access.
        if (this::mServiceIntent.isInitialized) {
            stopService(mServiceIntent)
        }
        // Unbinding is wrapped because onPause may already have unbound the connection, which
        // makes a second unbind throw.
        mBoundService?.let {
            try {
                unbindService(mConnection)
            } catch (e: Exception) {
                Log.d(TAG, "Service was already unbounded")
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activity_bike_was_moved_mapview.onSaveInstanceState(outState)
    }

    override fun onStop() {
        super.onStop()
        activity_bike_was_moved_mapview.onStop()
    }

    override fun onStart() {
        super.onStart()
        activity_bike_was_moved_mapview.onStart()
    }

    /**
     * Looks up the bike by iccid and, only when it has GPS data, reverse-geocodes it off the main
     * thread. It then fills the position text and redraws the bike marker. For lat 52.5 and lon
     * 13.4, LOCATIONDEF becomes the first address line, LONGDEF "13.4" and LATDEF "52.5", and the
     * formatted time is appended on a new line.
     */
    private fun updateText(myinfo: MyInfo?, iccid: String, dataSource: ArrayList<ExpandableListItem>) {
        val myBike = myinfo?.my_Info?.get(iccid)
        val myBikeGps = myBike?.gps

        if (myBikeGps != null) {
            // Geocoder lookups block, so they run on a background thread; the returned list is
            // read before any view is touched.
            AsyncTask.execute {
                val geocoder = Geocoder(this@BikeWasMovedActivity, Locale.getDefault())
                try {
                    val adresses = geocoder.getFromLocation(myBikeGps.last_Lat, myBikeGps.last_Lon, 1)
                    if (adresses!!.size == 1) {
                        // Views and the adapter may only be changed on the UI thread, so the text
                        // update and refresh are posted there.
                        runOnUiThread {
                            var text = getString(R.string.current_bike_position_full_text)
                            text = text.replace("LOCATIONDEF", adresses[0].getAddressLine(0))
                            text = text.replace("LONGDEF", myBikeGps.last_Lon.toString())
                            text = text.replace("LATDEF", myBikeGps.last_Lat.toString())

                            text += "\n" + lastPositionTime()
                            dataSource[0].text = text

                            //accordeon
                            val adapter = activity_bike_was_moved_expanding_list_view.adapter
                            // The accordion list holds references to dataSource items, so
                            // notifying the adapter makes it redraw the changed text.
                            adapter?.notifyDataSetChanged()
                        }
                    }
                } catch (e: IOException) {
                }
            }

            if (myBikeGps.last_Lon == 0.0) return
            if (myBikeGps.last_Lon == 0.0) return

            // Runs right after the geocoding task is queued, without waiting for it.
            setBikePoint()
        }
    }

    /** The time of the bike's last position in App's current info; "-" when it is missing or unreadable. */
    private fun lastPositionTime(): String {
        var time = "-"
        try {
            val lastTime = App.get().myInfo?.my_Info?.get(iccid)?.gps?.last_Time
            if (lastTime != null) {
                // The stored timestamp is parsed with one format and shown with another that
                // includes seconds; a parse failure is reported to Crashlytics.
                val date = DateHelper.simpleDateFormatTimeStamp.parse(lastTime)
                time = DateHelper.dateWithSecondsTime.format(date)
            }
        } catch (parseException: ParseException) {
            FirebaseCrashlytics.getInstance().recordException(parseException)
        }
        return time
    }

    /**
     * Answer to the request setBikePoint sends when the bike entry is missing; after the base
     * handling, the marker is drawn again.
     */
    override fun requestMyInfoDone(value: MyInfo?) {
        super.requestMyInfoDone(value)
        setBikePoint()
    }

    /**
     * Places the bike marker only when both coordinates are non-zero, so 0.0 in either counts as
     * no position. Info is requested only when the whole bike entry is missing and the screen is
     * visible; an entry without usable GPS requests nothing.
     */
    fun setBikePoint() {
        val myBike = App.get().myInfo?.my_Info?.get(iccid)
        val myBikeGps = myBike?.gps
        val bikeName = myBike?.BIKE?.static?.name
        if (myBikeGps != null && myBikeGps.last_Lat != 0.0 && myBikeGps.last_Lon != 0.0) {
            activity_bike_was_moved_mapview.setBikeMarker(LatLng(myBikeGps.last_Lat, myBikeGps.last_Lon), bikeName ?: "")
            activity_bike_was_moved_mapview.zoomShowAll()
        } else if (myBike == null && visibleToUser) { //no gps info and the bike info is missing -> request
            RestRequestHelper.requestMyInfo(this, iccid)
        }
    }

    /**
     * Created in onResume only while fine location is granted; onPause and onDestroy check
     * isInitialized before using it.
     */
    lateinit var mServiceIntent: Intent

    override fun onResume() {
        super.onResume()

        // Without permission only a warning is logged; the permission request itself comes from
        // the map init listener.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permission not granted, request fine location")
        } else {
            Log.d(TAG, "Add as location listener")
            mServiceIntent = Intent(this, LocationService::class.java)
            // Binding with BIND_AUTO_CREATE creates the service for the connection, and
            // startService also keeps it started until the stopService in onPause.
            bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE)
            startService(mServiceIntent)
        }

        activity_bike_was_moved_mapview.onResume()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause: Remove as locaiton listener")

        // Unbound even when onServiceConnected hasn't fired yet, so a pending bind doesn't stay.
        if (this::mServiceIntent.isInitialized) {
            stopService(mServiceIntent)
            try {
                unbindService(mConnection)
            } catch (e: Exception) {
                Log.d(TAG, "Service was already unbounded")
            }
        }

        activity_bike_was_moved_mapview.onPause()
    }

    /**
     * Set when the connection is established and cleared on disconnect; onDestroy unbinds only
     * while it is non-null.
     */
    private var mBoundService: LocationService? = null

    private val mConnection: ServiceConnection = object : ServiceConnection {
        // The binder is cast to LocationService.LocalBinder to reach the service object directly,
        // then a callback is installed. Each location result stores the last fix and redraws both
        // markers.
        override fun onServiceConnected(className: ComponentName?, service: IBinder) {
            mBoundService = (service as LocationService.LocalBinder).service
            (mBoundService as LocationService).setCustomLocationCallback(object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    lastReceivedLocation = locationResult.lastLocation

                    setLocationPoint()
                    setBikePoint()
                }
            })
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            mBoundService = null
        }
    }

    /**
     * Sets the map's height to the full pixel width of the first display. On a 1080 px wide screen
     * the map becomes 1080 px tall; without a DisplayManager the layout height is left as
     * inflated.
     */
    private fun setLayoutSize() {
        val displayManager = getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        if (displayManager != null) {
            val display = displayManager.displays.first()
            val displayMetrics = DisplayMetrics()

            display.getRealMetrics(displayMetrics)
            val pixel = displayMetrics.widthPixels
            activity_bike_was_moved_mapview.layoutParams.height = pixel
        }
    }

    /**
     * Draws the user marker at the last received fix and zooms so every marker is visible; does
     * nothing before the first fix.
     */
    fun setLocationPoint() {
        if (lastReceivedLocation != null) {
            activity_bike_was_moved_mapview.setUserMarker(LatLng(lastReceivedLocation!!.latitude, lastReceivedLocation!!.longitude))
            activity_bike_was_moved_mapview.zoomShowAll()
        }
    }
}
