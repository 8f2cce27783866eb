package de.brisarix.eConnect.utils

import android.content.Context
import android.widget.Button

import androidx.core.content.ContextCompat

import de.brisarix.eConnect.R

/**
 * Gives a button the active (blue) or inactive (gray) look of AddNewBikeActivity.update(). With
 * setClickable the button's clickability follows the look; callers that set isClickable
 * themselves pass false.
 */
object ButtonHelper {

    fun setButtonToGray(context: Context, button: Button, setClickable: Boolean = true) {
        if (setClickable) {
            button.isClickable = false
        }
        button.background = context.getDrawable(R.color.colorRegistration)
        button.setTextColor(ContextCompat.getColor(context, R.color.textColorHiddenButton))
    }

    fun setButtonToBlue(context: Context, button: Button, setClickable: Boolean = true) {
        if (setClickable) {
            button.isClickable = true
        }
        button.background = context.getDrawable(R.color.colorAccent)
        button.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryLight))
    }
}
