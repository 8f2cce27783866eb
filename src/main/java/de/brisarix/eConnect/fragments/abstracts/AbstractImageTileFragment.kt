package de.brisarix.eConnect.fragments.abstracts

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import de.brisarix.eConnect.R

/**
 * Tile with a title, an image, a unit line and a hidden second line.
 */
abstract class AbstractImageTileFragment : AbstractTileFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dashboard_image_tile, container, false)
    }

    /**
     * The activity's rows exist by now, so subclasses can size the tile and fill it before
     * onStart delivers the data.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        createViewFillData()
    }

    abstract fun createViewFillData()
}
