/*
 * Shows one metric page (speed, cadence, roughness, support level or flow) of a trip-details
 * pager. Each page has a title, the metric's value at the point chosen on the activity's seekbar
 * and, through drawCurrentLineData, a line chart of that metric over the whole route. The creator
 * configures the page with the chained setters, and setActivity must run before onResume, which
 * dereferences the stored activity. While the page is resumed, it keeps a pager listener that
 * toggles its arrow buttons and a seekbar observer that turns an index into a route point and then
 * into that point's detail record. Assistance-level names, looked up lazily for the current bike,
 * label both the support value and the support chart's y-axis.
 */
package de.brisarix.eConnect.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.google.android.gms.maps.model.LatLng

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripMapDetailsActivity
import de.brisarix.eConnect.fragments.tripdetail.TripDetailsSupportFragment
import de.brisarix.eConnect.utils.BrisarixMapView
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.Route_Detail_Info

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class TripMapDetailsTypeFragment: Fragment() {
    /**
     * Pager index set by setViewPagerPosition: 0 speed, 1 cadence, 2 roughness, 3 support, 4 flow.
     * It is null until set, and any other value shows the flow title in onResume but matches no
     * value or chart branch.
     */
    private var mPosition: Int? = null
    /**
     * Data set label handed to LineDataSet in drawCurrentLineData; it may stay null.
     */
    private var mLabel: String? = null
    /**
     * Owning activity set through setActivity; onResume dereferences it with !!, so it has to be
     * set before the page resumes.
     */
    private var mTripMapDetailsActivity: TripMapDetailsActivity? = null
    /** added to the activity's pager while this page is resumed */
    private var mPageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * Integer formatting for speed and cadence using the default locale, so 23.6 becomes "24".
     */
    private val numberFormatterNoFloatingPoint = DecimalFormat("0")
    /**
     * One decimal place for roughness and flow with English symbols, so the separator is a dot, as
     * in 3.14 giving "3.1".
     */
    private val numberFormatterOneFloatingPoint =
        DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH))

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without attaching, since the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_trip_map_details_type, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The title is chosen again on every resume; a null or out-of-range position shows the
        // flow title.
        requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_name)?.text =
            when (mPosition) {
                0 -> getString(R.string.speed)
                1 -> getString(R.string.cadence)
                2 -> getString(R.string.roughness)
                3 -> getString(R.string.support)
                else -> getString(R.string.flow)
            }

        // The pager belongs to the activity, not to this fragment, so the lookup goes through the
        // stored activity reference.
        val pager = mTripMapDetailsActivity!!.findViewById<ViewPager>(R.id.activity_map_trip_details_view_pager)

        // Each resume adds a fresh listener and keeps it in mPageChangeListener so that onPause
        // removes exactly that instance; without this, listeners would pile up across resumes.
        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Button state is read from pager.currentItem rather than the callback position;
                // the left arrow stops responding on the first page.
                requireView().findViewById<ImageButton>(R.id.fragment_trip_map_details_type_left_btn)
                    .let {
                        it?.isClickable = pager.currentItem != 0
                    }

                requireView().findViewById<ImageButton>(R.id.fragment_trip_map_details_type_rigth_btn)
                    .let {
                        it
                            ?: return
                        // The right arrow stops responding on the last page, e.g. with five pages
                        // when currentItem is 4; the early return above skips this step if the
                        // button is missing.
                        it.isClickable = pager.currentItem != (pager.adapter?.count!! - 1)
                    }
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

        }.also { mPageChangeListener = it })
        // The arrows step the shared pager by one page with smooth scrolling; the disabled state
        // elsewhere only changes isClickable, not the listener.
        requireView().findViewById<ImageButton>(R.id.fragment_trip_map_details_type_left_btn).run {
            setOnClickListener {
                pager.setCurrentItem(pager.currentItem - 1, true)
            }
        }

        requireView().findViewById<ImageButton>(R.id.fragment_trip_map_details_type_rigth_btn).run {
            setOnClickListener {
                pager.setCurrentItem(pager.currentItem + 1, true)
            }
        }
        // Sets the starting arrow state, because onPageSelected fires only on later page changes.
        // The first page disables left and the last page disables right; a single-page pager only
        // disables left.
        if (mPosition != null && mPosition == 0) {
            requireView().findViewById<ImageButton>(R.id.fragment_trip_map_details_type_left_btn).run {
                isClickable = false
            }
        } else if (mPosition == pager.adapter!!.count - 1) {
            requireView().findViewById<ImageButton>(R.id.fragment_trip_map_details_type_rigth_btn).run {
                isClickable = false
            }
        }

        (activity as TripMapDetailsActivity).seekbarViewModel.getBarPosition().removeObservers(this)
        (activity as TripMapDetailsActivity).seekbarViewModel.getBarPosition().observe(this) {
            // The seekbar index picks a point from the activity's route list, and getOrNull gives
            // null when the index is out of range. The point is then matched to its detail record,
            // and a null result leaves the shown value unchanged.
            val point = getRouteDetailOfPoint(
                (activity as TripMapDetailsActivity).routeDetails,
                (activity as TripMapDetailsActivity).route?.getOrNull(it!!)
            )
            if (mPosition != null && mPosition == 0) {
                // CAN speed is preferred, but a zero CAN reading falls back to GPS speed; e.g.
                // can_Speed 0.0 with gps_Speed 18.4 shows "18km/h".
                if (point?.can_Speed != null && point.can_Speed != 0.0) {
                    requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_value)
                        .run {
                            this.text = numberFormatterNoFloatingPoint.format(point.can_Speed) +
                                    "km/h"
                        }
                } else if (point?.gps_Speed != null) {
                    requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_value)
                        .run {
                            this.text = numberFormatterNoFloatingPoint.format(point.gps_Speed) +
                                    "km/h"
                        }
                }
            } else if (mPosition != null && mPosition == 1) {
                if (point?.can_Cadence != null) {
                    requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_value)
                        .run {
                            this.text = numberFormatterNoFloatingPoint.format(point.can_Cadence) +
                                    "/min"
                        }
                }
            } else if (mPosition != null && mPosition == 2) {
                if (point?.myRoughness != null) {
                    requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_value)
                        .run {
                            this.text = numberFormatterOneFloatingPoint.format(point.myRoughness)
                        }
                }
            } else if (mPosition != null && mPosition == 3) {
                if (point?.can_Ass_Level != null && assLvlData != null) {
                    requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_value)
                        .run {
                            // can_Ass_Level is used directly as an index into the level list, so
                            // level 2 shows the name of the third entry.
                            this.text = assLvlData!![point.can_Ass_Level!!].name
                        }
                }
            } else if (mPosition == 4) {
                if (point?.myFlow != null) {
                    requireView().findViewById<TextView>(R.id.fragment_trip_map_details_type_value)
                        .run {
                            this.text = numberFormatterOneFloatingPoint.format(point.myFlow)
                        }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // A page whose view the pager destroys is paused first, so its listener never runs without it.
        mPageChangeListener?.let {
            mTripMapDetailsActivity?.findViewById<ViewPager>(R.id.activity_map_trip_details_view_pager)
                ?.removeOnPageChangeListener(it)
        }
    }

    /** last route detail whose GPS position equals the given point */
    private fun getRouteDetailOfPoint(routeDetails: RouteDetails?, point: LatLng?): Route_Detail_Info? {
        // Checks every entry and overwrites on each match, so when several records share the
        // coordinates, the last one in iteration order wins. compareTo requires exact equality of
        // the doubles, and a null point or map yields null.
        var detail: Route_Detail_Info? = null
        routeDetails?.route_Detail_Info?.let { details ->
            for (entry in details.entries) {
                if (entry.value.gps_Lat != null && entry.value.gps_Lon != null && point != null
                    && point.latitude.compareTo(entry.value.gps_Lat!!) == 0
                    && point.longitude.compareTo(entry.value.gps_Lon!!) == 0
                ) {
                    detail = entry.value
                }
            }
        }
        return detail
    }

    fun drawCurrentLineData() {
        // The details are turned into an indexed collection, and the index, not time or distance,
        // becomes each chart entry's x value.
        val routeDetailsMap = mTripMapDetailsActivity?.routeDetails?.route_Detail_Info?.let { it -> BrisarixMapView.getSortedRouteDetailsMap( it) }
        if (routeDetailsMap != null) {
            val entries = mutableListOf<Entry>()
            val chart = mTripMapDetailsActivity?.findViewById<LineChart>(R.id.activity_trip_map_details_line_chart)
            if (mPosition != null && mPosition == 0) {
                /** speed line chart */
                routeDetailsMap.forEachIndexed { i, routeDetailsIter ->
                    val value =
                        if (routeDetailsIter?.can_Speed != null && routeDetailsIter.can_Speed != 0.0)
                            // Same CAN-over-GPS rule as the live value; missing values are plotted
                            // as 0 so that every record keeps its x index.
                            routeDetailsIter.can_Speed!!.toFloat()
                        else
                            routeDetailsIter?.gps_Speed?.toFloat() ?: 0.0f
                    entries.add(Entry(i.toFloat(), value))
                }
            } else if (mPosition != null && mPosition == 1) {
                routeDetailsMap.forEachIndexed { i, routeDetailsIter ->
                    val value = routeDetailsIter?.can_Cadence?.toFloat() ?: 0.0f
                    entries.add(Entry(i.toFloat(), value))
                }
            } else if (mPosition != null && mPosition == 2) {
                routeDetailsMap.forEachIndexed { i, routeDetailsIter ->
                    val value = routeDetailsIter?.myRoughness?.toFloat() ?: 0.0f
                    entries.add(Entry(i.toFloat(), value))
                }
            } else if (mPosition != null && mPosition == 3) {
                routeDetailsMap.forEachIndexed { i, routeDetailsIter ->
                    val value = routeDetailsIter?.can_Ass_Level?.toFloat() ?: 0.0f
                    entries.add(Entry(i.toFloat(), value))
                }
            } else if (mPosition == 4) {
                routeDetailsMap.forEachIndexed { i, routeDetailsIter ->
                    val value = routeDetailsIter?.myFlow?.toFloat() ?: 0.0f
                    entries.add(Entry(i.toFloat(), value))
                }
            }
            // An empty detail collection leaves whatever the chart showed before untouched.
            if (routeDetailsMap.isNotEmpty()) {
                val ds = LineDataSet(entries, mLabel).apply {
                    setDrawCircles(false)
                    color = Color.WHITE
                    setDrawValues(false)
                    setDrawHorizontalHighlightIndicator(false)
                    setDrawVerticalHighlightIndicator(false)
                }
                // Replaces any data the activity's chart held before with this page's metric as a
                // single white line without circles, values or highlight lines.
                chart?.data = LineData(ds)
                chart?.run {
                    xAxis.run {
                        setDrawGridLines(false)
                        textColor = Color.WHITE
                        textSize = 15f
                        position = XAxis.XAxisPosition.BOTTOM
                    }
                    axisLeft.setTextColor(Color.WHITE)
                    xAxis.textSize = 15f
                    legend.textColor = Color.WHITE

                    invalidate()
                }
                chart?.axisLeft?.run {
                    granularity = 1f // only intervals by 1 should be displayed
                    valueFormatter = IAxisValueFormatter { value, _ ->
                        /** only show assistance label strings on y-axis for assistance chart*/
                        if (mPosition == 3 && assLvlData != null) {
                            // The range check sends axis values outside the level list to the
                            // numeric fallback; e.g. with four levels, 2.0 shows the third name
                            // and 5.0 shows "5.0".
                            if (value.toInt() < assLvlData!!.size && value.toInt() >= 0) {
                                return@IAxisValueFormatter assLvlData!![value.toInt()].name
                            }
                        }
                        (value).toString()
                    }
                }
            }
        }
    }

    fun setViewPagerPosition(position: Int) : TripMapDetailsTypeFragment {
        // Each setter returns this so the creator can chain all three when building the page.
        mPosition = position
        return this
    }

    fun setLabel(label: String?) : TripMapDetailsTypeFragment {
        mLabel = label
        return this
    }

    fun setActivity(tripMapDetailsActivity: TripMapDetailsActivity) : TripMapDetailsTypeFragment {
        mTripMapDetailsActivity = tripMapDetailsActivity
        return this
    }

    /** eAssistance levels for the CAN type of the current bike */
    private val assLvlData by lazy {
        // Resolved once on first use: the info map entry for the current ICCID gives the bike's
        // CAN type, which selects the level list. A missing step anywhere yields null, and the
        // support value and axis names are then skipped.
        App.get().myInfo.my_Info?.let {
            it[App.get().currentICCID]?.can?.static?.type?.let {
                TripDetailsSupportFragment.getAssistanceLevelData(App.get(), it)
            }
        }
    }
}
