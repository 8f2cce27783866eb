/*
 * Sets up the statistic screen's third-row progress tile, labelling it top, speed and km/h through
 * the same label ids the other progress tiles use.
 */
package de.brisarix.eConnect.fragments.statistic

import android.widget.TextView
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractProgressView

class TopSpeedFragment : AbstractProgressView() {
    override fun createViewFillData() {
        // Only this slot id and the top label set this tile apart from AverageSpeedFragment.
        setLayoutSize(R.id.activity_statistic_row_3_fragment)

        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_top).text =
                this.getString(R.string.top)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).text =
                this.getString(R.string.speed)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_bottom).text =
                this.getString(R.string.km_h)
    }
}
