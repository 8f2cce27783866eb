/*
 * A dashboard tile showing total distance in kilometres. createViewFillData sets the title, the
 * unit and a "0" placeholder. Each myInfoChanged call then overwrites the value for the bike whose
 * ICCID is current: the CAN total when valid, otherwise the GPS total.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.widget.TextView
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractTextTileFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import java.math.RoundingMode
import java.text.DecimalFormat

class DashboardTotalDistanceFragment : AbstractTextTileFragment() {

    override fun createViewFillData() {

        setLayoutSize(R.id.activity_dashboard_row_2_fragment)

        // Set Texts
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_title).setText(R.string.total_distance)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_unit).setText(R.string.km)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = "0"
    }

    override fun myInfoChanged(myInfo: MyInfo?) {

        // A null myInfo, a null map or no entry for the current ICCID leaves the shown value
        // unchanged.
        val myInfoUpdate = myInfo?.my_Info?.get(App.get().currentICCID)
        myInfoUpdate?.let { info ->

            val df = DecimalFormat("0")
            // Pattern "0" with DOWN truncates to whole kilometres, so 123.9 shows as 123.
            df.roundingMode = RoundingMode.DOWN

            // Any valid flag other than 1 falls back to the GPS total.
            if(info.can.valid == 1) {
                view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = df.format(info.can.total_CAN_km)
            }
            else {
                view!!.findViewById<TextView>(R.id.fragment_dashboard_total_distance_value).text = df.format(info.gps.total_GPS_km)
            }
        }
    }
}
