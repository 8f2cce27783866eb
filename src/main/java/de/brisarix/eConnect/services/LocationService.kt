package de.brisarix.eConnect.services

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng

/**
 * Follows the phone's location while screens are bound to it. Each update is kept as lastLocation
 * and handed on to the callback set by the bound screen. Callers start and bind it only with
 * ACCESS_FINE_LOCATION granted.
 */
class LocationService : Service() {

    companion object {
        private const val UPDATE_INTERVAL_MS = 5000L
    }

    inner class LocalBinder : Binder() {
        val service: LocationService
            get() = this@LocationService
    }

    private val binder = LocalBinder()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var customLocationCallback: LocationCallback? = null

    /** The latest known position of the phone, null until one is known. */
    var lastLocation: LatLng? = null
        private set

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.lastLocation?.let {
                lastLocation = LatLng(it.latitude, it.longitude)
            }
            customLocationCallback?.onLocationResult(locationResult)
        }
    }

    fun setCustomLocationCallback(callback: LocationCallback) {
        customLocationCallback = callback
    }

    @SuppressLint("MissingPermission")
    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // The last known fix fills lastLocation until the first update arrives.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null && lastLocation == null) {
                lastLocation = LatLng(location.latitude, location.longitude)
            }
        }
        fusedLocationClient.requestLocationUpdates(
            LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_MS).build(),
            locationCallback,
            Looper.getMainLooper()
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without a bound screen there is no one to tell, so the service is not restarted.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onDestroy() {
        fusedLocationClient.removeLocationUpdates(locationCallback)
        customLocationCallback = null
        super.onDestroy()
    }
}
