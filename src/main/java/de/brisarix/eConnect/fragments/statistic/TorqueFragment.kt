/*
 * Sizes a statistic progress tile to the first-row slot and writes its three labels; like the
 * other statistic tiles shown, it sets no progress or value itself.
 */
package de.brisarix.eConnect.fragments.statistic

import android.widget.TextView
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractProgressView

/**
 * Row 1 progress tile labelled as maximum torque in Nm.
 */
class TorqueFragment : AbstractProgressView() {
    override fun createViewFillData() {
        setLayoutSize(R.id.activity_statistic_row_1_fragment)

        // The labels are filled middle, bottom, top; the order has no effect because each call
        // targets a different view.
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_middle).text =
            this.getString(R.string.torque)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_bottom).text =
            this.getString(R.string.nm)
        view!!.findViewById<TextView>(R.id.fragment_dashboard_progress_label_top).text =
            this.getString(R.string.max)
    }
}
