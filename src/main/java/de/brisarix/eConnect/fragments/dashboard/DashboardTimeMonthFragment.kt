/*
 * Dashboard tile showing this month's riding time for the current ICCID as hours and minutes, with
 * the current month and year below. It inflates its own layout and, in onStart, fills the title,
 * an "00:00" placeholder and the date line. myInfoChanged then replaces the placeholder with the
 * real time.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractTileFragment
import de.brisarix.eConnect.utils.DateHelper
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

import java.text.DecimalFormat
import java.util.Date

class DashboardTimeMonthFragment : AbstractTileFragment() {
    /**
     * "00" pads each part to at least two digits but sets no maximum, so 100 hours or more still
     * prints every digit.
     */
    private val twoDecimals = DecimalFormat("00")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dashboard_total_time, container, false)
    }

    override fun onStart() {
        super.onStart()

        setLayoutSize(R.id.activity_dashboard_row_2_fragment)

        requireView().findViewById<TextView>(R.id.fragment_dashboard_time_month_title).setText(R.string.total_time)
        // Reset on every start, so the placeholder shows until myInfoChanged writes a value again.
        requireView().findViewById<TextView>(R.id.fragment_dashboard_time_month_value).text = "00:00"
        requireView().findViewById<TextView>(R.id.fragment_dashboard_time_month_line_2).text = setTextForSelectDateView()
    }

    override fun myInfoChanged(myInfo: MyInfo?) {
        val myInfoRecord = myInfo?.my_Info?.get(App.get().currentICCID)
        // Hours come from dividing the seconds by 3600; minutes are the whole minutes modulo 60,
        // which are those left over within the hour.
        myInfoRecord?.let { info ->
            requireView().findViewById<TextView>(R.id.fragment_dashboard_time_month_value).text =
                twoDecimals.format(info.routes.time_this_month_in_sec / 3600) + ":" +
                twoDecimals.format((info.routes.time_this_month_in_sec / 60) % 60)
        }
    }

    private fun setTextForSelectDateView(): String {
        return DateHelper.getLocalMonthName.format(Date()) + " " + DateHelper.yearDateFormat.format(Date())
    }
}
