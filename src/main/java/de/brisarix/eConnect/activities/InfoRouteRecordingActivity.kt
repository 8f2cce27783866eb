/*
 * Shows three information pages about route recording in a ViewPager that the user cannot swipe. A
 * private FragmentStatePagerAdapter creates one fragment for each position from 0 to 2. The
 * pager's touch listener consumes every event, so swipe gestures never reach it. An offscreen
 * limit of 2 keeps all three pages created at once.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.inforouterecording.InfoAutoPauseRouteSaveFragmen
import de.brisarix.eConnect.fragments.inforouterecording.InfoGpsMobileSignalFragment
import de.brisarix.eConnect.fragments.inforouterecording.InfoManuelRouteRecordingFragment

import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * This activity show some info swipeable fragments about streckenaufzeichnung options.
 */
class InfoRouteRecordingActivity : BaseActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_info_route_recording)

        //init ViewPager and FragmentManager
        val noSwipeViewPager: ViewPager = findViewById(R.id.activity_info_route_recording_view_pager)
        val fragmentManager: FragmentManager = supportFragmentManager

        noSwipeViewPager.adapter = SlidePageAdapter(fragmentManager)

        //prevent swipe on ViewPager
        findViewById<ViewPager>(R.id.activity_info_route_recording_view_pager).setOnTouchListener { _, event -> true }
        // With three pages and a limit of 2, from any page the other two stay created, so no page
        // is rebuilt when the current item changes.
        findViewById<ViewPager>(R.id.activity_info_route_recording_view_pager).offscreenPageLimit = 2

    }

    /**
     * this class will help us to show fragments inside ViewPager
     * In this Activity we need only 3 fragments for 3 informations.
     */
    private class SlidePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * Returned by getCount, so it must match the positions handled in getItem.
         */
        private val NUM_PAGES = 3

        override fun getItem(position: Int): Fragment {
            when (position) {
                // Positions outside 0 to 2 fall back to the first fragment, though the pager only
                // asks for positions below getCount. Each call creates a new fragment instance.
                0 -> return InfoManuelRouteRecordingFragment()
                1 -> return InfoGpsMobileSignalFragment()
                2 -> return InfoAutoPauseRouteSaveFragmen()
            }
            return InfoManuelRouteRecordingFragment()
        }

        override fun getCount(): Int {
            return NUM_PAGES
        }
    }
}
