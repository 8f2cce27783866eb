/*
 * Runs account registration as a series of fragment pages in a ViewPager whose touch input is
 * blocked. Pages change only through nextItem or the back button. regUserData is a single public
 * MyUser created with the activity and kept for the whole flow. Back on a later page steps one
 * page back, and on the first page it leaves the activity.
 */
package de.brisarix.eConnect.activities

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.register.Register1NamesFragment
import de.brisarix.eConnect.fragments.register.Register2CommunicationFragment
import de.brisarix.eConnect.fragments.register.Register3PasswordFragment
import de.brisarix.eConnect.fragments.register.Register7FinishFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser
import io.github.inflationx.viewpump.ViewPumpContextWrapper

class RegisterAccountActivity : BaseActivity() {

    private lateinit var pager: ViewPager
    val regUserData = MyUser()

    /**
     * Wraps the base context with ViewPump so that view inflation passes through its interceptors.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_account)

        pager = findViewById(R.id.activity_register_account_view_pager)
        pager.adapter = SlidePageAdapter(supportFragmentManager, this)
        // Returning true consumes every touch, so the pager never receives drag events.
        pager.setOnTouchListener { _, _ -> true } //Lockes horizontal swipe gesture
        // Keeps two pages on each side of the current one alive, so nearby steps keep their
        // fragment state while paging.
        pager.offscreenPageLimit = 2
    }

    override fun onBackPressed() {
        if (pager.currentItem == 0) {
            super.onBackPressed()
        } else {
            pager.setCurrentItem(pager.currentItem - 1) //nachdem erste Seite angezeigt wird, wird zur vorherigen Seite gewechselt...
        }
    }

    /**
     * Moves forward with smooth scrolling; ViewPager clamps the index to the last page, so a call
     * there does nothing.
     */
    fun nextItem() {
        //Viewpager to next Fragment
        pager.setCurrentItem(pager.currentItem + 1, true)
    }

    /**
    * A pager adapter for the registration step fragments.
    */
    private class SlidePageAdapter(fm: FragmentManager, private val activity: RegisterAccountActivity) : FragmentStatePagerAdapter(fm) {

        private val NUM_PAGES = 7

        override fun getItem(position: Int): Fragment {
            when (position) {
                0 -> return Register1NamesFragment()
                1 -> return Register2CommunicationFragment()
                2 -> return Register3PasswordFragment()
                3 -> return Register7FinishFragment()
            }
            return Register1NamesFragment()
        }

        override fun getCount(): Int {
            return NUM_PAGES
        }
    }
}
