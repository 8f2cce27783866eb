/*
 * Shows the current bike's last known position and the phone's own location on a BrisarixMapView.
 * Bike data comes from the app-wide MyInfo, selected by the current ICCID: myInfoChanged places
 * the bike marker once the map is ready and whenever MyInfo changes, while updateViews fills the
 * header, timestamp and a reverse-geocoded address. Phone location comes from LocationService,
 * which is bound and started in onResume when fine-location permission is held, and released in
 * onPause and onDestroy. Its callback stores each fix in lastReceivedLocation and redraws the user
 * marker. Every map lifecycle callback is forwarded to the map view.
 */
package de.brisarix.eConnect.activities

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.model.LatLng
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.services.LocationService
import de.brisarix.eConnect.utils.DateHelper
import de.brisarix.eConnect.utils.BrisarixMapView
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class BikePositionActivity : BaseActivity() {
    companion object {
        private val TAG = BikePositionActivity::class.java.name
    }

    /**
     * Non-null from onServiceConnected until the connection is lost; setLocationPoint does nothing
     * while it is null.
     */
    private var mBoundService: LocationService? = null

    /**
     * On connect it installs a location callback, so each new fix updates the user marker without
     * a button press.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            mBoundService = (service as LocationService.LocalBinder).service
            mBoundService!!.setCustomLocationCallback(object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // A result without a last location is skipped, and the previous point stays.
                    val coord: Location = locationResult.lastLocation ?: return
                    lastReceivedLocation = LatLng(coord.latitude, coord.longitude)
                    setLocationPoint()
                }
            })
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBoundService = null
        }
    }

    /**
     * Assigned only in onResume when permission is granted, hence the isInitialized checks before
     * stopService.
     */
    lateinit var  mServiceIntent: Intent


    /**
     * Most recent fix from the service callback; setLocationPoint prefers it over the service's
     * own lastLocation.
     */
    public var lastReceivedLocation: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bike_position)
        // Refreshes header, time and address whenever the app's MyInfo LiveData emits; the direct
        // call below covers data already present.
        App.get().myInfoViewModel?.currentMyInfo?.observe(this, Observer {
            updateViews()
        })
        updateViews()

        // set on click listener to the my location image button
        // this listener request permission if necessary and sets a marker at the user location
        findViewById<ImageButton>(R.id.activity_bike_position_my_position_img_btn)
            .setOnClickListener {
                // Without fine-location permission a click only asks for it (request code 1000)
                // and sets no marker; with permission it draws the current location at once.
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    Log.w(TAG, "Permission not granted, request fine location")
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        1000
                    )
                } else {
                    Log.d(TAG, "Permission granted, set location point with the last known position")
                    setLocationPoint()
                }
                doSetLocationPoint = true
            }

        // init map
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onCreate(savedInstanceState)
        // When the map reports initialization finished, the bike marker is drawn from the MyInfo
        // App already holds; later changes arrive through the observer below.
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).setMapFinishedInitListener(object : BrisarixMapView.OnMapFinishedInitListener {
            override fun onFinished() {
                // if there's already a valid my_info set the position
                myInfoChanged(App.get().myInfo)
            }
        }).init()

        // if a newer myInfo with a different current bike is received the marker needs to be updated
        App.get().myInfoViewModel?.currentMyInfo?.observe(this, Observer { t -> myInfoChanged(t) })
    }

    private fun myInfoChanged(t: MyInfo?) {
        // Does nothing unless MyInfo holds an entry for the current ICCID; otherwise it sets a
        // bike marker labelled with the bike's name and zooms so all markers fit.
        if (t?.my_Info != null && t.my_Info[App.get().getCurrentICCID()] != null) {
            val myInfo: My_Info = t.my_Info[App.get().getCurrentICCID()]!!
            Log.d(TAG, "currentICCID: " + App.get().getCurrentICCID())
            Log.d(
                TAG,
                "Last position of bike. Lat: " + myInfo.gps.last_Lat + ", Lon: " + myInfo.gps.last_Lon
            )

            findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).setBikeMarker(
                LatLng(
                    myInfo.gps.last_Lat,
                    myInfo.gps.last_Lon
                ), myInfo.BIKE.static.name
            )
            findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).zoomShowAll()
        }
    }

    private fun updateViews() {
        // set the last received location
        val myInfo: My_Info? = App.get().myInfo?.my_Info?.get(App.get().getCurrentICCID())
        when {
            // This is the only branch: without a non-empty GPS timestamp for the current bike, the
            // texts keep their previous values.
            myInfo != null && myInfo.gps != null && myInfo.gps.last_Time != null && myInfo.gps.last_Time.isNotEmpty() -> {
                val lastTimeStamp: String? = myInfo.gps.last_Time
                // The shared formatter is switched to UTC before parsing, so the stored timestamp
                // is read as UTC.
                DateHelper.simpleDateFormatTimeStamp.timeZone =
                    TimeZone.getTimeZone("UTC")
                val parseDateTimeStamp: Date =
                    DateHelper.simpleDateFormatTimeStamp.parse(lastTimeStamp!!)!!
                // Fixes younger than one minute count as live: a timestamp of 10:00:00 read at
                // 10:00:45 gives the live header, while one read at 10:01:30 gives the last-update
                // header.
                if (parseDateTimeStamp.getTime() + 1 * 60 * 1000
                    > Date().getTime()
                ) {
                    findViewById<TextView>(R.id.activity_bike_position_header_txt).text = getString(
                        R.string.live_position
                    )
                } else {
                    findViewById<TextView>(R.id.activity_bike_position_header_txt).text = getString(
                        R.string.last_update
                    )
                }
                // For German the clock suffix string is appended after the formatted date; other
                // languages show the date alone.
                if (Locale.getDefault().getLanguage() == "de") {
                    findViewById<TextView>(R.id.activity_bike_position_date_txt).text = (DateHelper.dateWithSecondsTime.format(
                        parseDateTimeStamp
                    ) + " " + getString(R.string.clock))
                } else {
                    findViewById<TextView>(R.id.activity_bike_position_date_txt).text = DateHelper.dateWithSecondsTime.format(
                        parseDateTimeStamp

                    )
                }
                // Geocoder lookups can block, so the reverse lookup runs on a background thread
                // and only the TextView write returns to the UI thread.
                AsyncTask.execute(Runnable {
                    val gcd = Geocoder(
                        this,
                        Locale.getDefault()
                    )
                    try {
                        val addresses =
                            gcd.getFromLocation(
                                myInfo.gps.last_Lat,
                                myInfo.gps.last_Lon,
                                1
                            )
                        // One result was requested; a null or empty list leaves the address text
                        // unchanged, as does an IOException.
                        if (addresses != null && addresses.size == 1) {
                            runOnUiThread {
                                findViewById<TextView>(R.id.activity_bike_position_address_txt).text = addresses[0].getAddressLine(0)
                            }
                        }
                    } catch (e: IOException) {
                        // ignore and dont set the address
                    }
                })
            }

        }
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "Permission not granted, request fine location")
        } else {
            Log.d(TAG, "Add as location listener")

            // The service is both bound, for the callback hookup, and started; onPause stops and
            // unbinds it.
            mServiceIntent = Intent(this, LocationService::class.java)
            bindService(mServiceIntent, mConnection, BIND_AUTO_CREATE)
            startService(mServiceIntent)
        }

        // The map view receives each lifecycle event from this activity, here and in the
        // forwarding methods below.
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onResume()
    }

    private var doSetLocationPoint: Boolean = false

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause: Remove as locaiton listener")

        // Skipped when permission was missing at resume, because the intent was then never
        // created.
        if(::mServiceIntent.isInitialized) {
            stopService(mServiceIntent)
        }
        if (mBoundService != null) {
            try {
                // Unbinding does not reset mBoundService, so a later unbind in onDestroy can hit
                // an already unbound connection; the exception is caught and logged.
                unbindService(mConnection)
            } catch (e: Exception) {
                Log.d(
                    TAG,
                    "Service was already unbounded"
                )
            }

        }
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onDestroy()
        // Repeats the onPause cleanup for the case where the activity is destroyed while still
        // holding the service.
        if(::mServiceIntent.isInitialized) {
            stopService(mServiceIntent)
        }
        if (mBoundService != null) {
            try {
                unbindService(mConnection)
            } catch (e: Exception) {
                Log.d(
                    TAG,
                    "Service was already unbounded"
                )
            }

        }
    }

    override fun onStart() {
        super.onStart()
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onStart()
    }

    override fun onStop() {
        super.onStop()
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).onSaveInstanceState(outState)
    }

    /**
     * Sets a location point at the current location of the smartphone and zooms the map to show all markers
     */
    fun setLocationPoint() {
        // Uses the last callback fix first and the service's lastLocation second; with neither it
        // shows a toast, and without a bound service it does nothing.
        if (mBoundService != null) {
            val last: LatLng? = mBoundService!!.lastLocation
            val loc: LatLng? = lastReceivedLocation ?: last
            if (loc != null) {
                findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).setUserMarker(loc)
                findViewById<BrisarixMapView>(R.id.activity_bike_position_mapview).zoomShowAll()
            } else {
                Toast.makeText(
                    this, getString(R.string.location_currently_not_available),
                    Toast.LENGTH_LONG
                )
                    .show()
            }
        }
    }
}
