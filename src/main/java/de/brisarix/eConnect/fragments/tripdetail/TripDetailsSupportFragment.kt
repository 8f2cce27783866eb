/*
 * Shows how the distance of one trip was split across the bike's assistance levels. onStart
 * subscribes to currentManRoutes. Each value it emits picks the route at the activity's
 * routeNumber and adds up the distance gained at each of seven level indexes. It then turns those
 * sums into rounded percentages and writes them into seven labelled cells and seven rotated
 * progress bars. getAssistanceLevelData supplies a name and color for each index by drive type,
 * and an empty color marks an index the type lacks, which the cell setters and updateProgressbars
 * then skip. When the drive type is null, a "no data" state replaces the breakdown.
 */
package de.brisarix.eConnect.fragments.tripdetail

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.TripDetailsActivity
import de.brisarix.eConnect.utils.DateHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.ManRoute
import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * Keeps no fields of its own: every value is read fresh from App.get() and
 * TripDetailsActivity.activity inside the observer, and every view is looked up through
 * requireView().
 */
class TripDetailsSupportFragment : Fragment() {

    /**
     * Inflated without attaching to the container; the views are only filled in onStart, once data
     * arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trip_details_support, container, false)
    }

    /**
     * Runs on every start, so the seventh cell is hidden again and the observer is rebuilt each
     * time the fragment becomes visible.
     */
    override fun onStart() {
        super.onStart()
        // The seventh cell is hidden by default and is made visible again only for drive type 4,
        // the one type whose level table has a color in all seven slots.
        requireView().findViewById<LinearLayout>(R.id.fragment_trip_details_support_row3_pos2).visibility = View.INVISIBLE
        // Null values are ignored, and so is a route list without an entry for the activity's
        // routeNumber; in both cases the views keep whatever they last showed.
        // TripDetailsActivity.activity!! throws if no activity instance is set.
        val observer = Observer<ManRoute> { route ->
            if (route != null) {
                route.man_routes?.get(TripDetailsActivity.activity!!.routeNumber)?.let { man_Route_Details ->
                    val df = DecimalFormat("#")
                    // One distance counter per level index 0..6, in hundredths of the route unit.
                    // A can_Ass_Level outside 0..6 would throw ArrayIndexOutOfBoundsException.
                    val can_ass = intArrayOf(0, 0, 0, 0, 0, 0, 0)
                    // Both lookups use the info for currentICCID; the CAN reading counts as valid
                    // only when can.valid is exactly 1, and a null anywhere in the chain gives
                    // false.
                    var currentDriveType = App.get().myInfo.my_Info?.get(App.get().currentICCID)?.can?.static?.type
                    var currentCANValid = (App.get().myInfo.my_Info?.get(App.get().currentICCID)?.can?.valid
                            == 1)
                    // Highest reading credited so far, on the same ×100 scale as route_mm.
                    var prev_info = 0
                    if (man_Route_Details.route_Detail_Info != null) {
                        // Entries sorted by timestamp; each distance increase is credited to the assistance level of that entry
                        for ((_, value) in man_Route_Details.route_Detail_Info!!.toSortedMap(Comparator { o1, o2 ->
                            val formatter = DateHelper.simpleDateFormatTimeStamp
                            // The timestamp keys are strings, so they are parsed before comparing
                            // to get time order. A key that fails to parse throws, and two keys
                            // that parse to the same instant count as one key in the sorted map.
                            formatter.parse(o1).compareTo(formatter.parse(o2))
                        })) {
                            // The whole trip uses one source, CAN or GPS, picked once above; a
                            // null in the chosen field throws via !!.
                            val route_km = if (currentCANValid) {
                                value.route_CAN_km!!
                            } else {
                                value.route_GPS_km!!
                            }
                            // Scales the reading by 100 and rounds, e.g. 1.234 → 123.
                            val route_mm = Math.round(route_km.toFloat() * 100)
                            val delta_mm = route_mm - prev_info
                            // Only rises are credited, and prev_info moves only on a rise. With
                            // readings 1.00, 1.50, 1.40, 1.80, the credits are 100, 50, nothing,
                            // then 30, because the drop to 1.40 is skipped and 1.80 is measured
                            // from 1.50.
                            if (delta_mm > 0) {
                                // The rise is credited to the level recorded on the entry that
                                // ends the interval, not the one that starts it.
                                can_ass[value.can_Ass_Level!!] = can_ass[value.can_Ass_Level!!] + delta_mm
                                prev_info = route_mm
                            }
                        }
                    }
                    // Total credited distance; it is 0 when there are no entries or no reading
                    // ever rose.
                    val can_ass_lvl = can_ass[0] + can_ass[1] + can_ass[2] + can_ass[3] + can_ass[4] + can_ass[5] + can_ass[6]
                    // Largest single counter, used for the headline share below.
                    var max = 0
                    for (i in 0..6) {
                        if (max < can_ass[i]) max = can_ass[i]
                    }
                    // Skipped on a zero total, so the headline text then keeps its layout value.
                    // Example: max 300 of total 400 gives 75.0 and shows "75%".
                    if (can_ass_lvl != 0) {
                        requireView().findViewById<TextView>(R.id.fragment_trip_details_support_percent_txt).text = df.format(max * (100.0 / can_ass_lvl)) + "%"
                        requireView().findViewById<TextView>(R.id.fragment_trip_details_support_percent_txt).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.mid_font_size))
                    }
                    // With a zero total, 100.0 / 0 is Infinity and Infinity * 0 is NaN, so every
                    // share becomes 0. Each share is rounded on its own, so shares of 1, 1, 1 give
                    // 33 each and a sum of 99, not 100.
                    val calculatedPercent = { i: Int -> val per = 100.0 / can_ass_lvl * can_ass[i]; if (per.isNaN()) 0 else per.roundToInt() }
                    // From here on can_ass holds percentages, not distances; the cell setters and
                    // updateProgressbars rely on that.
                    can_ass[0] = calculatedPercent(0)
                    can_ass[1] = calculatedPercent(1)
                    can_ass[2] = calculatedPercent(2)
                    can_ass[3] = calculatedPercent(3)
                    can_ass[4] = calculatedPercent(4)
                    can_ass[5] = calculatedPercent(5)
                    can_ass[6] = calculatedPercent(6)
                    // A null drive type, for example with no info for the current ICCID, leads to
                    // the "no data" state in the else branch.
                    if (currentDriveType != null) {
                        if (currentDriveType == 4) {
                            requireView().findViewById<LinearLayout>(R.id.fragment_trip_details_support_row3_pos2).visibility = View.VISIBLE
                        }
                        // Index i of the level table, of can_ass and of the cell order all refer
                        // to the same level. The cell order here must match the bar order in
                        // updateProgressbars.
                        val assistanceLevelData = getAssistanceLevelData(requireContext(), currentDriveType)
                        setRow1Pos1(assistanceLevelData[0].name, can_ass[0], assistanceLevelData[0].color)
                        setRow1Pos2(assistanceLevelData[1].name, can_ass[1], assistanceLevelData[1].color)
                        setRow1Pos3(assistanceLevelData[2].name, can_ass[2], assistanceLevelData[2].color)
                        setRow2Pos1(assistanceLevelData[3].name, can_ass[3], assistanceLevelData[3].color)
                        setRow2Pos2(assistanceLevelData[4].name, can_ass[4], assistanceLevelData[4].color)
                        setRow2Pos3(assistanceLevelData[5].name, can_ass[5], assistanceLevelData[5].color)
                        setRow3Pos2(assistanceLevelData[6].name, can_ass[6], assistanceLevelData[6].color)

                        // Runs after the cells are set; it also writes the name of the level with
                        // the largest share into the support text.
                        updateProgressbars(can_ass, assistanceLevelData)
                    } else {
                        // Replaces the headline with the no-data string at a different text size
                        // than the one used for a real percentage.
                        requireView().findViewById<TextView>(R.id.fragment_trip_details_support_percent_txt).text = getString(R.string.no_data)
                        requireView().findViewById<TextView>(R.id.fragment_trip_details_support_percent_txt).setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.line_extreme_thick))
                        // A single full bar at the same start angle that updateProgressbars uses
                        // stands in for the whole breakdown.
                        requireView().findViewById<ProgressBar>(R.id.support_segmented_12).rotation = 60.0f
                        requireView().findViewById<ProgressBar>(R.id.support_segmented_12).progress = 100

                        // All seven cells are hidden. Nothing in this fragment makes the first six
                        // visible again; only the seventh is re-shown, for drive type 4.
                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row1_pos1_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos1_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos1_value).visibility = View.INVISIBLE

                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row1_pos2_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos2_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos2_value).visibility = View.INVISIBLE

                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row1_pos3_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos3_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos3_value).visibility = View.INVISIBLE

                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos1_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos1_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos1_value).visibility = View.INVISIBLE

                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos2_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos2_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos2_value).visibility = View.INVISIBLE

                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos3_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos3_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos3_value).visibility = View.INVISIBLE

                        requireView().findViewById<View>( R.id.fragment_trip_details_support_row3_pos2_block).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row3_pos2_name).visibility = View.INVISIBLE
                        requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row3_pos2_value).visibility = View.INVISIBLE
                    }
                }
            }

        }
        // The observer of the last start is dropped first, so each value is handled once.
        App.get().manRoutesViewModel.currentManRoutes.removeObservers(this)
        App.get().manRoutesViewModel.currentManRoutes.observe(this, observer)

    }

    /**
     * One display slot for a level. An empty color means the slot is unused, and the setters and
     * updateProgressbars test for it.
     */
    data class AssistanceLevelPair(val name: String, val color: String);
    companion object {
        /**
         * Always returns exactly seven pairs, one per level index, for every branch. Colors come
         * from Integer.toHexString of the packed ARGB int behind a color resource, prefixed with
         * "#" so that Color.parseColor can read them back.
         */
        fun getAssistanceLevelData(context: Context, currentDriveType: Int): Array<AssistanceLevelPair> {
            return when (currentDriveType) {
                // Six named levels; the seventh slot is empty, so its cell and bar stay untouched.
                1 -> {
                    arrayOf(AssistanceLevelPair(
                            "OFF", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_1))),
                            AssistanceLevelPair(
                                    "ECO+", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_2))),
                            AssistanceLevelPair(
                                    "ECO", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_3))),
                            AssistanceLevelPair(
                                    "STD", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_4))),
                            AssistanceLevelPair(
                                    "HIGH", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_5))),
                            AssistanceLevelPair(
                                    "EXPW", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_6))),
                            AssistanceLevelPair("", "")
                    )
                }
                // Five named levels; slots 5 and 6 are empty.
                2 -> {
                    arrayOf(
                            AssistanceLevelPair(
                                    "OFF", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_0))),
                            AssistanceLevelPair(
                                    "ECO", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_2))),
                            AssistanceLevelPair(
                                    "TOUR", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_3))),
                            AssistanceLevelPair(
                                    "SPORT", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_4))),
                            AssistanceLevelPair(
                                    "TURBO", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_5))),
                            AssistanceLevelPair("", ""),
                            AssistanceLevelPair("", "")
                    )

                }
                // Four named levels; slots 4 to 6 are empty.
                3 -> {
                    arrayOf(
                            AssistanceLevelPair(
                                    "OFF", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_0))),
                            AssistanceLevelPair(
                                    "ECO", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_2))),
                            AssistanceLevelPair(
                                    "Trail", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_3))),
                            AssistanceLevelPair(
                                    "Boost", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_4))),
                            AssistanceLevelPair("", ""),
                            AssistanceLevelPair("", ""),
                            AssistanceLevelPair("", "")
                    )
                }

                // The only table filling all seven slots, matching the seventh cell being shown
                // for this type in onStart.
                4 -> {
                    arrayOf(
                            AssistanceLevelPair(
                                    "WALK", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_0))),
                            AssistanceLevelPair(
                                    "OFF", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_1))),
                            AssistanceLevelPair(
                                    "ECO", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_2))),
                            AssistanceLevelPair(
                                    "LOW", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_3))),
                            AssistanceLevelPair(
                                    "MID",
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_4))),
                            AssistanceLevelPair(
                                    "HIGH", "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_5))),
                            AssistanceLevelPair(
                                    "XTRM",
                                    "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.ass_lvl_6)))
                    )
                }
                else -> {
                    // Any other type number gets seven placeholder names that share one fixed
                    // color, so every cell and bar is still filled.
                    arrayOf(AssistanceLevelPair(
                            "OFF", "#FF00FF"),
                            AssistanceLevelPair(
                                    "ONE", "#FF00FF"),
                            AssistanceLevelPair(
                                    "TWO", "#FF00FF"),
                            AssistanceLevelPair(
                                    "TRE", "#FF00FF"),
                            AssistanceLevelPair(
                                    "FOR", "#FF00FF"),
                            AssistanceLevelPair(
                                    "FVE", "#FF00FF"),
                            AssistanceLevelPair(
                                    "SIX", "#FF00FF")
                    )
                }
            }
        }
    }

    /**
     * Places the bars one after another by angle. Each starts where the previous one ended,
     * beginning at 60 degrees, and moves on by 2.4 degrees per percent, truncated to whole
     * degrees. Example: shares 10 and 7 put bar one at 60 and bar two at 84, and the next at 84 +
     * 16 = 100, because 16.8 is cut to 16.
     */
    private fun updateProgressbars(can_ass: IntArray, assistanceLevelData: Array<AssistanceLevelPair>) {
        // Bar order must match the level index order and the cell order used in onStart; the
        // list's size of seven matches the level table.
        val prog = mutableListOf<ProgressBar>(
                requireView().findViewById(R.id.support_segmented_11),
                requireView().findViewById(R.id.support_segmented_12),
                requireView().findViewById(R.id.support_segmented_13),
                requireView().findViewById(R.id.support_segmented_21),
                requireView().findViewById(R.id.support_segmented_22),
                requireView().findViewById(R.id.support_segmented_23),
                requireView().findViewById(R.id.support_segmented_32))

        var rotation: Float = 60F
        var max = 0
        assistanceLevelData.indices.forEach { lvl ->
            if( assistanceLevelData[lvl].color != "") {
                prog[lvl].rotation = rotation

                // The progress is the level's percentage, so bar lengths add up to about the full
                // arc the angles cover.
                prog[lvl].progress = can_ass[lvl]
                prog[lvl].progressTintList = ColorStateList.valueOf(Color.parseColor(assistanceLevelData[lvl].color))
                rotation += (can_ass[lvl] * 2.4).toInt()
                // Strict > keeps the first level on ties. If every share is 0, the support text is
                // not set at all.
                if (can_ass[lvl] > max) {
                    max = can_ass[lvl]
                    requireView().findViewById<TextView>(R.id.fragment_trip_details_support_txt).text = assistanceLevelData[lvl].name
                }
            }
        }
    }

    /**
     * Fills the first cell with color block, name and "value%". With an empty color it leaves the
     * cell as it was, so an unused slot keeps its layout content.
     */
    fun setRow1Pos1(name: String, value: Int, color: String) {
        if (color.isNotEmpty()) {
            requireView().findViewById<View>(R.id.fragment_trip_details_support_row1_pos1_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>(R.id.fragment_trip_details_support_row1_pos1_name).text = name
            requireView().findViewById<TextView>(R.id.fragment_trip_details_support_row1_pos1_value).text = "$value%"
        }
    }


    /**
     * Same as setRow1Pos1, for the second cell of row one.
     */
    fun setRow1Pos2(name: String, value: Int, color: String) {
        if (color.isNotEmpty()) {
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row1_pos2_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos2_name).text = name
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos2_value).text = "$value%"
        }
    }


    /**
     * Same as setRow1Pos1, for the third cell of row one.
     */
    fun setRow1Pos3(name: String, value: Int, color: String) {
        if (color.isNotEmpty()) {
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row1_pos3_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos3_name).text = name
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row1_pos3_value).text = "$value%"
        }

    }


    /**
     * Same as setRow1Pos1, for the first cell of row two.
     */
    fun setRow2Pos1(name: String, value: Int, color: String) {
        if (color.isNotEmpty()) {
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos1_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos1_name).text = name
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos1_value).text = "$value%"
        }

    }


    /**
     * Same as setRow1Pos1, for the second cell of row two.
     */
    fun setRow2Pos2(name: String, value: Int, color: String) {
        if (color.isNotEmpty()) {
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos2_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos2_name).text = name
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos2_value).text = "$value%"
        }

    }


    /**
     * Unlike the other setters, an empty color here actively clears the cell. This is slot 5,
     * which drive types 2 and 3 leave unused.
     */
    fun setRow2Pos3(name: String, value: Int, color: String) {
        if (color != "") {
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos3_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos3_name).text = name
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos3_value).text = "$value%"
        } else {
            // The alpha byte 00 makes the block fully transparent, and the name and value are
            // emptied, so nothing of the cell stays visible.
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row2_pos3_block).setBackgroundColor(Color.parseColor("#00FFFFFF"))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos3_name).text = ""
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row2_pos3_value).text = ""
        }
    }

    /**
     * Fills the seventh cell, which onStart hides unless the drive type is 4.
     */
    fun setRow3Pos2(name: String, value: Int, color: String) {
        if (color.isNotEmpty()) {
            requireView().findViewById<View>( R.id.fragment_trip_details_support_row3_pos2_block).setBackgroundColor(Color.parseColor(color))
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row3_pos2_name).text = name
            requireView().findViewById<TextView>( R.id.fragment_trip_details_support_row3_pos2_value).text = "$value%"
        }
    }
}
