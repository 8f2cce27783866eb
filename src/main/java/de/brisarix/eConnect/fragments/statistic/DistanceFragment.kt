/*
 * Sizes a two-line text tile to the statistic screen's first-row slot and sets only its title, to
 * the distance string; no value is written here.
 */
package de.brisarix.eConnect.fragments.statistic

import android.widget.TextView
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.Abstract2LineTextFragment

class DistanceFragment : Abstract2LineTextFragment() {
    override fun createViewFillData() {
        setLayoutSize(R.id.activity_statistic_row_1_fragment)

        view!!.findViewById<TextView>(R.id.fragment_abstract_2_line_text_tile_title).setText(R.string.distance)
    }
}
