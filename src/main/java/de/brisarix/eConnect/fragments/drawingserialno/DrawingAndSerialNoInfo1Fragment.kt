/*
 * First page of the add-drawing-and-serial-number pager, showing the in-tube picture. onStart
 * wires the page each time the fragment starts. The zoom and close icons swap the header between
 * the normal and zoomed pictures. The tabs are bound to the host activity's ViewPager. Cancel ends
 * the activity, and continue moves the pager one page on. The host activity must contain that
 * ViewPager id, or the !! lookups throw.
 */
package de.brisarix.eConnect.fragments.drawingserialno

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.brisarix.eConnect.R

class DrawingAndSerialNoInfo1Fragment : Fragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_drawing_and_serial_no_info_1, container,false)

    }

    override fun onStart() {
        // Listeners are set here rather than in onCreateView, so they are reassigned on every
        // start.
        super.onStart()

        // Only one of the zoom and close icons is visible at a time, so each handler hides itself
        // and shows the other.
        view!!.findViewById<ImageView>(R.id.fragment_drawing_and_serial_no_info_1_icon_zoom_btn).setOnClickListener {
            view!!.findViewById<RelativeLayout>(R.id.fragment_drawing_and_serial_no_info_1_saveheader).setBackgroundResource(R.drawable.pic_add_bike_intube_zoom)
            view!!.findViewById<ImageView>(R.id.fragment_drawing_and_serial_no_info_1_close_zoom).visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.fragment_drawing_and_serial_no_info_1_icon_zoom_btn).visibility = View.GONE
        }
        view!!.findViewById<ImageView>(R.id.fragment_drawing_and_serial_no_info_1_close_zoom).setOnClickListener {
            view!!.findViewById<RelativeLayout>(R.id.fragment_drawing_and_serial_no_info_1_saveheader).setBackgroundResource(R.drawable.pic_add_bike_intube)
            view!!.findViewById<ImageView>(R.id.fragment_drawing_and_serial_no_info_1_close_zoom).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.fragment_drawing_and_serial_no_info_1_icon_zoom_btn).visibility = View.VISIBLE
        }


        // Link the TabLayout to the ViewPager
        view!!.findViewById<TabLayout>(R.id.fragment_drawing_and_serial_no_info_1_savetab_layout).setupWithViewPager(activity!!.findViewById(R.id.activity_add_drawing_and_serial_no_info_view_pager))


        view!!.findViewById<Button>(R.id.fragment_drawing_and_serial_no_info_1_save_cancel_btn).setOnClickListener {
            // Finishing the host activity abandons the whole flow, not just this page.
            activity?.finish()
        }
        view!!.findViewById<Button>(R.id.fragment_drawing_and_serial_no_info_1_continue_btn).setOnClickListener {
            // ViewPager clamps an index past the last page to the last page.
            activity!!.findViewById<ViewPager>(R.id.activity_add_drawing_and_serial_no_info_view_pager).apply { currentItem += 1 }
        }

    }
}
