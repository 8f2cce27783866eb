package de.brisarix.eConnect.fragments.inforouterecording

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.brisarix.eConnect.R

/**
 * Second route recording info page: what the GPS and mobile signal symbols mean.
 */
class InfoGpsMobileSignalFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_info_gps_mobile_signal, container, false)
    }

    /**
     * Listeners are set in onStart, so they are attached again each time the fragment starts.
     */
    override fun onStart() {
        super.onStart()

        // Link the TabLayout to the ViewPager
        view!!.findViewById<TabLayout>(R.id.fragment_info_gps_mobile_signal_tab_layout).setupWithViewPager(activity!!.findViewById(R.id.activity_info_route_recording_view_pager))

        view!!.findViewById<Button>(R.id.fragment_info_gps_mobile_signal_cancel_btn).setOnClickListener {
            // Cancel ends the whole host activity, not just this page.
            activity?.finish()
        }
        view!!.findViewById<Button>(R.id.fragment_info_gps_mobile_signal_continue_btn).setOnClickListener {
            // The pager ignores swipes, so this button is the way to the next page.
            activity!!.findViewById<ViewPager>(R.id.activity_info_route_recording_view_pager).apply { currentItem += 1 }
        }
    }
}
