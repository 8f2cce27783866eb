/*
 * Wraps an AlertDialog built from the dialog_progress layout with a transparent window background,
 * shown by startLoading and hidden by stopLoading.
 */
package de.brisarix.eConnect.utils

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable

import de.brisarix.eConnect.R

class ProgressDialogHelper(conext: Context) {

    val dialog: AlertDialog

    init {
        dialog = AlertDialog.Builder(conext).apply {
            setView(R.layout.dialog_progress)
        }.create()

        dialog?.window?.let{
            it.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        }
    }

    fun startLoading() {
        dialog.show()
    }

    fun stopLoading() {
        // Dismissing only while showing lets stopLoading be called repeatedly.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
