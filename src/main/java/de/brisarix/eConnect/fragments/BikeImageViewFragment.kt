/*
 * Shows the current bike's picture in one ImageView: whenever the shared MyInfo LiveData emits, it
 * loads the picture through BikeImageHelper, and if the app holds no MyInfo at start it shows an
 * add-bike picture instead. The host activity has to be passed in with setActivity before data
 * arrives, because the observer skips loading while it is null and casts it to BaseActivity to
 * load.
 */
package de.brisarix.eConnect.fragments

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import de.brisarix.eConnect.App
import de.brisarix.eConnect.R
import de.brisarix.eConnect.activities.BaseActivity
import de.brisarix.eConnect.utils.BikeImageHelper

class BikeImageViewFragment : Fragment() {

    /**
     * Set only through setActivity and otherwise null; the cast in the observer needs a
     * BaseActivity here.
     */
    private var mActivity: Activity? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bike_image_view, container, false)
    }

    fun setActivity(activity: Activity) : BikeImageViewFragment {
        mActivity = activity
        return this
    }

    override fun onStart() {
        super.onStart()

        App.get().myInfoViewModel.currentMyInfo.removeObservers(this)
        App.get().myInfoViewModel.currentMyInfo.observe(this) {myInfo ->
            if (mActivity!=null && myInfo!=null)
            {
                // load the image of the current bike
                val currentICCID: String? = App.get().getCurrentICCID()
                if (currentICCID!=null)
                {
                    val bikeImageHelper =
                        BikeImageHelper(mActivity as Context, currentICCID, myInfo)
                    val v = requireView().findViewById<ImageView>(R.id.fragment_bike_image_view_img)
                    bikeImageHelper.load(v, mActivity as BaseActivity)
                }
            }
        }

        // Checked once per start; with no MyInfo the placeholder stays until the observer later
        // gets a value and loads the real picture.
        if (App.get().myInfo==null)
        {
            val v = requireView().findViewById<ImageView>(R.id.fragment_bike_image_view_img)
            v?.setImageResource(R.drawable.pic_add_bike)
        }
    }
}
