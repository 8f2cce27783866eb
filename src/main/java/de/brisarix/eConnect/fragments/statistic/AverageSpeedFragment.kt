/*
 * Sets up a progress tile for the statistic screen's second row. It fills the tile's top, middle
 * and bottom labels with the short average text, speed and km/h.
 */
package de.brisarix.eConnect.fragments.statistic

import android.widget.TextView
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractProgressView

class AverageSpeedFragment : AbstractProgressView() {

    /**
     * view!! throws unless the fragment's view already exists, so this must run only after the
     * layout has been inflated.
     */
    override fun createViewFillData() {
        setLayoutSize(R.id.activity_statistic_row_2_fragment)

        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_top).text =
                this.getString(R.string.average_short)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).text =
                this.getString(R.string.speed)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_bottom).text =
                this.getString(R.string.km_h)
    }
}
