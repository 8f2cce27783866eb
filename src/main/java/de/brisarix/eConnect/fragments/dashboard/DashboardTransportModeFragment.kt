/*
 * A dashboard tile for transport mode that fills fixed content once. It sets a title, an icon and
 * the "active" text, and bike data never changes it.
 */
package de.brisarix.eConnect.fragments.dashboard

import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.TextView
import de.brisarix.eConnect.R
import de.brisarix.eConnect.fragments.abstracts.AbstractImageTileFragment

class DashboardTransportModeFragment : AbstractImageTileFragment() {

    override fun createViewFillData() {

        // Uses the same row-two layout id as the total distance tile.
        setLayoutSize(R.id.activity_dashboard_row_2_fragment)

        // Set Texts
        view!!.findViewById<TextView>(R.id.fragment_dashboard_image_tile_title).setText(R.string.transportmode)
        view!!.findViewById<ImageView>(R.id.fragment_dashboard_image_tile_value).setImageBitmap(BitmapFactory.decodeResource(this.activity?.resources, R.drawable.icon_label_i))
        view!!.findViewById<TextView>(R.id.fragment_dashboard_image_tile_unit).text = getString(R.string.active)
    }
}
