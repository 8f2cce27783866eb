/*
 * Base for tiles that span the full screen width. On each resume it subscribes myInfoChanged and
 * myUserChanged to the app-wide LiveData and calls both once with the app's current values, so the
 * tile is filled before any emission. It then sets the tile's height to half the display width.
 * Subclasses override the two callbacks, and the view must exist by resume because sizing calls
 * requireView.
 */
package de.brisarix.eConnect.fragments.abstracts

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.ViewGroup.LayoutParams
import androidx.fragment.app.Fragment
import de.brisarix.eConnect.App
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo
import de.quavobex.android.connectedbike.bikedatacloud.models.MyUser

abstract class AbstractFullTileFragment : Fragment(), AbstractChangedListener {

    override fun myInfoChanged(myInfo: MyInfo?) {
    }

    override fun myUserChanged(myUser: MyUser?) {
    }

    override fun onResume() {
        super.onResume()
        // The observers of the last resume are dropped first, so each value is handled once.
        App.get().myInfoViewModel!!.currentMyInfo.removeObservers(this)
        App.get().myInfoViewModel!!.currentMyInfo.observe(this) {myInfo: MyInfo? ->
            this.myInfoChanged(myInfo)
        }
        App.get().myUserViewModel!!.currentMyUser.removeObservers(this)
        App.get().myUserViewModel!!.currentMyUser.observe(this) {myUser: MyUser? ->
            this.myUserChanged(myUser)
        }

        this.myInfoChanged(App.get().myInfo)
        this.myUserChanged(App.get().myUser)

        setLayoutSize()
    }

    protected fun setLayoutSize() {
        val displayManager = activity?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        if (displayManager != null) {
            val primaryDisplay = displayManager.displays.first()
            val displayMetrics = DisplayMetrics()
            primaryDisplay.getRealMetrics(displayMetrics)
            val width = displayMetrics.widthPixels

            val view = requireView()
            val layoutParam: LayoutParams = view.layoutParams

            // Only the height changes, taken from the real pixel width of the first display; for
            // example, a 1080-pixel-wide display gives a 540-pixel-high tile.
            layoutParam.height = width / 2
        }
    }
}
