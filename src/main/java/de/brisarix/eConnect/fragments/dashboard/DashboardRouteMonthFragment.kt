/*
 * Two-line dashboard tile showing the kilometres ridden this month for the current ICCID, split
 * into a whole-number part and a single decimal digit, with the current month and year below.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.widget.TextView

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.Abstract2LineTextFragment
import de.brisarix.eConnect.utils.DateHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

import java.text.DecimalFormat
import java.util.Date

class DashboardRouteMonthFragment : Abstract2LineTextFragment() {

    override fun myInfoChanged(myInfo: MyInfo?) {
        val myInfoRecord = myInfo?.my_Info?.get(App.get().currentICCID)
        myInfoRecord?.let { info ->
            // Rounded to one decimal first, so 12.96 shows "13" and ".0".
            val km = Math.round(info.routes.km_this_month * 10) / 10.0
            // "#" prints no decimals; the whole part is floored first so that rounding cannot push
            // it up. For example, 7.34 becomes 7.3 and shows "7" and ".3", where 7.6 unfloored
            // would print "8".
            val format = DecimalFormat("#")
            requireView().findViewById<TextView>(R.id.fragment_abstract_2_line_text_tile_value).text = format.format(Math.floor(km))
            requireView().findViewById<TextView>(R.id.fragment_abstract_2_line_text_tile_float_value).text = "." + format.format((km % 1) * 10)
        }
    }

    override fun createViewFillData() {
        setLayoutSize(R.id.activity_dashboard_row_2_fragment)
        requireView().findViewById<TextView>(R.id.fragment_abstract_2_line_text_tile_title).setText(R.string.tile_title_route)
        requireView().findViewById<TextView>(R.id.fragment_abstract_2_line_text_tile_unit).setText(R.string.km)
        requireView().findViewById<TextView>(R.id.fragment_abstract_2_line_text_tile_line_2).text = setTextForSelectDateView()
    }

    /**
     * Built from the current date on each call, so the label names the month at the time the view
     * is filled.
     */
    private fun setTextForSelectDateView(): String {
        return DateHelper.getLocalMonthName.format(Date()) + " " + DateHelper.yearDateFormat.format(Date())
    }
}
