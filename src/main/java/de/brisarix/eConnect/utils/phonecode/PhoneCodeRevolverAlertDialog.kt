/*
 * Shows a dialog listing every country with its dialling code and passes the chosen code to a
 * callback supplied by the caller. onCreate builds the list from PhoneCodeHelper. Tapping a row
 * invokes the callback with that row's phone code and then dismisses the dialog. Cancel dismisses
 * it without a call. If no callback was set through changeMethod, tapping a row only closes the
 * dialog.
 */
package de.brisarix.eConnect.utils.phonecode

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import de.brisarix.eConnect.R

class PhoneCodeRevolverAlertDialog(val ctx: Context) : AlertDialog(ctx) {

    /**
     * Null until changeMethod sets it; it receives the bare phone code, not the row's text with
     * the country name.
     */
    internal var mCallback: ((selectedText: String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_text_selection_revolver_alert)

        val data: MutableList<PhoneCodeHelper.CountryPhoneCodeData> = java.util.ArrayList()
        data.addAll(PhoneCodeHelper.getAllPhoneCodeTranslations(ctx))
        val pickerView = findViewById<ListView>(R.id.dialog_text_selection_revolver_alert_picker)
        pickerView.adapter = object : ArrayAdapter<PhoneCodeHelper.CountryPhoneCodeData>(ctx,
                android.R.layout.simple_list_item_1,
                data
        ) {

            // Each call inflates a new row. The click listener sits on the row's TextView and
            // captures this position's entry, so the tap reports that entry's code.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                val rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)

                val _data = data.get(position)

                val tv = rowView.findViewById<TextView>(android.R.id.text1)
                // A country name Germany with code 49 shows as "Germany 49".
                tv.text = "${_data.country} ${_data.phoneCode}"
                tv.setOnClickListener {
                    mCallback?.invoke(_data.phoneCode)
                    dismiss()
                }

                return rowView
            }
        }

        findViewById<Button>(R.id.dialog_text_selection_revolver_alert_cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Returns the dialog itself so the call can be chained, as in
     * PhoneCodeRevolverAlertDialog(ctx).changeMethod { ... }.show(); a later call replaces the
     * earlier callback.
     */
    fun changeMethod(method: (selectedText: String) -> Unit): PhoneCodeRevolverAlertDialog {
        mCallback = method
        return this
    }

}
