/*
 * Base for dashboard tiles laid out two to a row. On each start it subscribes myInfoChanged and
 * myUserChanged to the app-wide LiveData and calls both once with the current values.
 * setLayoutSize lets a subclass make its view a square sized to half the width left in its row.
 * Subclasses override the callbacks and call setLayoutSize with the id of the row layout once the
 * view exists.
 */
package de.brisarix.eConnect.fragments.abstracts

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

abstract class AbstractTileFragment : Fragment(), AbstractChangedListener {

    override fun myInfoChanged(myInfo: MyInfo?) {
    }

    override fun myUserChanged(myUser: MyUser?) {
    }

    protected fun setLayoutSize(parentLayout: Int) {
        val displayManager = activity?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        if (displayManager != null) {
            val primaryDisplay = displayManager.displays.first()
            val displayMetrics = DisplayMetrics()
            primaryDisplay.getRealMetrics(displayMetrics)
            val width = displayMetrics.widthPixels

            val mainlayout = requireActivity().findViewById<LinearLayout>(parentLayout)
            // The row must be a LinearLayout with a second child; that child's stored layout width
            // is subtracted from the screen width before halving.
            val sublayout: View = mainlayout.getChildAt(1)

            val view = requireView()
            val layoutParam: LayoutParams = view.layoutParams
            // Example: a 1080-pixel display and a 20-pixel second child give (1080 - 20) / 2 = 530
            // pixels for both height and width.
            layoutParam.height = (width - sublayout.layoutParams.width) / 2
            layoutParam.width = (width - sublayout.layoutParams.width) / 2
        }
    }

    override fun onStart() {
        super.onStart()
        // If a view model is missing, the safe calls skip observing, and only the direct calls
        // below fill the tile.
        // The observers of the last start are dropped first, so each value is handled once.
        App.get().myInfoViewModel?.currentMyInfo?.removeObservers(this)
        App.get().myInfoViewModel?.currentMyInfo?.observe(this) { myInfo: MyInfo? ->
            this.myInfoChanged(myInfo)
        }
        App.get().myUserViewModel?.currentMyUser?.removeObservers(this)
        App.get().myUserViewModel?.currentMyUser?.observe(this) { myUser: MyUser? ->
            this.myUserChanged(myUser)
        }

        this.myInfoChanged(App.get().myInfo)
        this.myUserChanged(App.get().myUser)
    }
}
