/*
 * Shows two information pages as swipeable slides: the activity inflates its layout, finds the
 * ViewPager and gives it an adapter that creates the fragment for each page when the pager asks
 * for it.
 */
package de.brisarix.eConnect.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.drawingserialno.DrawingAndSerialNoInfo1Fragment
import de.brisarix.eConnect.fragments.drawingserialno.DrawingAndSerialNoInfo2Fragment

class AddDrawingAndSerialNoInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById below, because the pager view only exists
        // once it is inflated.
        setContentView(R.layout.activity_add_drawing_and_serial_no_info)

        val viewPager = findViewById<ViewPager>(R.id.activity_add_drawing_and_serial_no_info_view_pager)
        val pagerAdapter = SlidePageAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
    }

    private class SlidePageAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        /**
         * The pager reads this through getCount, so it only ever requests positions 0 and 1.
         */
        private val NUM_PAGES = 2

        override fun getItem(position: Int): Fragment {
            // Position 0 shows the Info1 page; every other position, including 1, shows the Info2
            // page.
            return if (position == 0) DrawingAndSerialNoInfo1Fragment() else DrawingAndSerialNoInfo2Fragment()
        }

        override fun getCount(): Int {
            return NUM_PAGES
        }
    }
}
