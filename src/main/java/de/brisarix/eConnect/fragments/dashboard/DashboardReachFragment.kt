/*
 * Round progress tile for remaining battery range, tinted and labelled by the bike's current
 * assistance level. createViewFillData subscribes to the shared MyInfo and MyUser view models with
 * this fragment as lifecycle owner. It then applies the current App values once, so the tile is
 * filled before the first emission. myInfoChanged looks up the record for the current ICCID and
 * maps its power step to an assistance level entry. From that entry it updates the label, the
 * colours, the ring and the range text.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.ProgressBar
import android.widget.TextView

import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractChangedListener
import de.brisarix.eConnect.fragments.abstracts.AbstractProgressView
import de.brisarix.eConnect.fragments.tripdetail.TripDetailsSupportFragment
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

import java.math.RoundingMode
import java.text.DecimalFormat

class DashboardReachFragment : AbstractProgressView(), AbstractChangedListener {

    override fun createViewFillData() {
        setLayoutSize(R.id.activity_dashboard_row_3_fragment)

        App.get().myInfoViewModel?.currentMyInfo?.observe(this, { myInfo ->
            myInfoChanged(
                myInfo
            )
        })
        App.get().myUserViewModel?.currentMyUser?.observe(this, { myUser ->
            myUserChanged(
                myUser
            )
        })

        myInfoChanged(App.get().myInfo)
        myUserChanged(App.get().myUser)

        requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_bottom).text = getString(R.string.km)
        requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).text = getString(R.string.reach)
    }

    override fun myInfoChanged(myInfo: MyInfo?) {
        val myInfoRecord = myInfo?.my_Info?.get(App.get().currentICCID)
        myInfoRecord?.let { info ->
            val intFormatter = DecimalFormat("#")
            // DOWN truncates, so the whole and tenth digits are cut rather than rounded; for
            // example, 23.75 km shows "23" and ".7".
            intFormatter.roundingMode = RoundingMode.DOWN
            // A missing CAN or static block falls back to bike type 1 when choosing the assistance
            // level table.
            val bikeType = info.can?.static?.type ?: 1
            val motorPowerData = TripDetailsSupportFragment.getAssistanceLevelData(
                requireActivity(),
                bikeType
            )

            // The power step indexes the table, so a step at or beyond its size skips the whole
            // update and leaves the previous values shown.
            if (motorPowerData.size > info.can.last_Power_Step) {
                // The ring takes the range in km directly as its progress, capped at 100, so 137
                // km fills it the same as 100 km.
                val percentage: Int = if (info.can.last_Battery_Range_km <= 100) {
                    info.can.last_Battery_Range_km.toInt()
                } else {
                    100
                }

                val assistanceLevel = motorPowerData[info.can.last_Power_Step]
                val assistProgress = assistanceLevel.name
                val assistProgressColor = assistanceLevel.color
                requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_top).text = assistProgress
                requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).setTextColor(
                    Color.parseColor(assistProgressColor))
                requireView().findViewById<ProgressBar>(R.id.fragment_round_progress_bar).progressDrawable.setColorFilter(
                    Color.parseColor(assistProgressColor), PorterDuff.Mode.MULTIPLY)
                requireView().findViewById<ProgressBar>(R.id.fragment_round_progress_bar).progress = percentage
                // In the OFF and WALK levels no range is shown: the whole part becomes "-" and the
                // decimal part is emptied.
                requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_value_txt).text = if (assistProgress == "OFF" || assistProgress == "WALK") {
                    "-"
                } else {
                    intFormatter.format(info.can.last_Battery_Range_km)
                }
                requireView().findViewById<TextView>(R.id.fragment_dashboard_progress_float_value_txt).text = if (assistProgress == "OFF" || assistProgress == "WALK") {
                    ""
                } else {
                    "." + intFormatter.format((info.can.last_Battery_Range_km % 1) * 10)
                }
            }
        }
    }
}
