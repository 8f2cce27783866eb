/*
 * Full-width dashboard tile for the last ride: a click opens TripDetailsActivity with the current
 * bike's last route id as a string and an empty bundle. The click does nothing while there is no
 * current ICCID or MyInfo has no entry for it.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.fragments.abstracts.AbstractFullTileFragment

class DashboardLastRideFragment : AbstractFullTileFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dashboard_last_ride, container, false)
    }

    override fun onStart() {
        super.onStart()
        val whole = requireView().findViewById<View>(R.id.fragment_dashboard_last_ride_whole_layout)
        whole.setOnClickListener {
            val intent = Intent(requireActivity(), TripDetailsActivity::class.java)
            val myInfo = App.get().getMyInfo()

            if (App.get().getCurrentICCID()!=null && myInfo?.my_Info?.get(App.get().getCurrentICCID())!=null) {

                val myinfoForICCID = myInfo?.my_Info?.get(
                    App.get().getCurrentICCID()
                )

                // If the route data or its last id is missing, this extra holds null.
                intent.putExtra(TripDetailsActivity.ROUTE_NUMBER_PARAM, myinfoForICCID?.routes?.route_last_id?.toString())

                val bundle = Bundle()
                // The bundle is always empty here, but it is still attached under PARAM_BUNDLE.
                intent.putExtra(TripDetailsActivity.PARAM_BUNDLE, bundle)
                startActivity(intent)
            }
        }
    }

}
