/*
 * Shows the bike's last reported GPS position as a marker on an embedded map tile, and opens a
 * full position screen when the tile is tapped. Every fragment lifecycle callback is forwarded to
 * the BrisarixMapView after the superclass call, so the map view's state follows the fragment's.
 * myInfoChanged picks the record for App.get().currentICCID and places the marker. For a real fix
 * it also starts a background reverse-geocode, whose first address line is posted back to the UI
 * thread. A latitude or longitude of exactly 0.0 counts as no position, both for the tap and for
 * the marker.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.app.AlertDialog
import android.content.Intent
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.gms.maps.model.LatLng

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BikePositionActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractFullTileFragment
import de.brisarix.eConnect.utils.BrisarixMapView
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.GPS

import java.io.IOException
import java.util.Locale

class DashboardMyBikePosition : AbstractFullTileFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Forwarded here, ahead of the onStart forwarding below, with the saved bundle so the map
        // view can restore its own state.
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onStart()
        // init() runs on every start, after the map view has received onStart.
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).init()

        // The listener is reassigned on each start, replacing the previous one rather than adding
        // another.
        requireView().findViewById<View>(R.id.fragment_dashboard_bike_position_whole_layout).setOnClickListener {

            Log.d(TAG, "Called fragment_dashboard_bike_position_whole_layout")
            // Plain let, not ?.let, so a missing record or GPS block reaches the lambda as null
            // and yields false; a fix counts only if both coordinates are non-zero.
            val positionDefined = App.get().myInfo?.my_Info?.get(App.get().currentICCID)?.gps
                    .let { gps_container -> gps_container != null && gps_container.last_Lat != 0.0 && gps_container.last_Lon != 0.0 }

            if (positionDefined) {
                activity?.apply {
                    startActivity(Intent(this, BikePositionActivity::class.java))
                }
            } else {
                // Without a usable fix, a dialog with a single close button is shown instead of
                // opening the position screen.
                val alertDialog = AlertDialog.Builder(context)
                alertDialog.setMessage(getString(R.string.no_gps_data_available))
                alertDialog.setNeutralButton(getString(R.string.close), null)
                alertDialog.show()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Forwarded while the view still exists; by onDestroy it is gone.
        view?.findViewById<BrisarixMapView?>(R.id.fragment_dashboard_bike_position_mapview)?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).onLowMemory()
    }

    override fun myInfoChanged(myInfo: MyInfo?) {
        // Only the argument's nullness is checked; the GPS record itself is read from
        // App.get().myInfo for the current ICCID.
        if (myInfo?.my_Info != null) {
            Log.d(TAG, "currentICCID: " + App.get().currentICCID)
            val gps: GPS? = App.get().myInfo.my_Info?.get(App.get().currentICCID)?.gps

            val gpsLatestLat = gps?.last_Lat
            val gpsLatestLon = gps?.last_Lon

            Log.d(TAG, "Last position of bike. Lat: $gpsLatestLat, Lon: $gpsLatestLon")

            // A missing GPS block or either coordinate at 0.0 puts the marker at a fixed fallback
            // coordinate and leaves the address text as it is.
            if (gps == null || gps.last_Lon == 0.0 || gps.last_Lat == 0.0) {
                requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).setBikeMarker(LatLng(50.035815, 10.244851))
                requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).zoomShowAll()
            } else {
                requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).setBikeMarker(LatLng(gps.last_Lat, gps.last_Lon))

                // Geocoder lookups can block, so they run off the UI thread; only one result is
                // requested, the text is written only when exactly one comes back, and an
                // IOException leaves the previous address shown.
                AsyncTask.execute {
                    if (activity != null) {
                        val gcd = Geocoder(requireActivity(), Locale.getDefault())
                        try {
                            val addresses = gcd.getFromLocation(gps.last_Lat, gps.last_Lon, 1)
                            if (addresses?.size == 1) {
                                activity?.runOnUiThread {
                                    // If the view is gone or the address view can't be found when
                                    // this runs on the UI thread, the update is skipped.
                                    val addressView = view?.findViewById<TextView?>(R.id.fragment_dashboard_bike_position_address)
                                            ?: return@runOnUiThread
                                    addressView.text = addresses[0].getAddressLine(0)
                                }
                            }
                        } catch (ignored: IOException) {
                        }
                    }
                }

                // Called right after the background task is queued, so the zoom does not wait for
                // the address lookup.
                requireView().findViewById<BrisarixMapView>(R.id.fragment_dashboard_bike_position_mapview).zoomShowAll()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_bike_position, container, false)
    }

    companion object {
        private val TAG = DashboardMyBikePosition::class.java.name
    }
}
