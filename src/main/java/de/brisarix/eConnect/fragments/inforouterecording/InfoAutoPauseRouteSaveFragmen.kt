package de.brisarix.eConnect.fragments.inforouterecording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import de.brisarix.eConnect.R

/**
 * Last route recording info page: pauses in a ride and saving the recorded route.
 */
class InfoAutoPauseRouteSaveFragmen : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info_auto_pause_route_save, container, false)
    }

    /**
     * Listeners are set in onStart, so they are attached again each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()

        // Link the TabLayout to the ViewPager
        view!!.findViewById<TabLayout>(R.id.fragment_info_auto_pause_route_save_tab_layout).setupWithViewPager(activity!!.findViewById(R.id.activity_info_route_recording_view_pager))

        view!!.findViewById<Button>(R.id.fragment_info_auto_pause_route_save_close_btn).setOnClickListener {
            // Last page: closing ends the whole host activity.
            activity?.finish()
        }
    }
}
