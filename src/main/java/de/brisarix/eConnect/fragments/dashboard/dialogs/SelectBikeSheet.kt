package de.brisarix.eConnect.fragments.dashboard.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.brisarix.eConnect.R
import de.brisarix.eConnect.utils.BikeSelectionDialog

/**
 * Tapping a bike passes its iccid to callback and closes the sheet; cancel only closes it.
 * The defaults give the no-argument constructor that re-creates the sheet (rotation, restore):
 * such a sheet lists no bikes, and the bike name opens a filled one again.
 */
class SelectBikeSheet(val callback: BikeSelectionDialog.BikeSelectionDialogCallback? = null, val bikeList: MutableList<BikeSelectionDialog.BikeSelectionStructure> = mutableListOf()):
    BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.select_bike_sheet, container, false)
    }

    override fun onResume() {
        super.onResume()

        // Fill the ListView
        val listView = view!!.findViewById<ListView>(R.id.select_bike_sheet_alert_picker)
        // The adapter is rebuilt on every resume, so the list shows bikeList as it is at that
        // moment.
        listView.let {
            it.adapter = object : ArrayAdapter<BikeSelectionDialog.BikeSelectionStructure>(
                requireActivity(),
                android.R.layout.simple_list_item_1,
                bikeList
            ) {
                // Each row is inflated anew and convertView is ignored.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
                    // Reads the same bikeList given to the adapter, so position always maps to the
                    // bike whose name is shown.
                    val bike = bikeList[position]

                    view.findViewById<TextView>(android.R.id.text1).also { text ->
                        text.text = bike.bikeName
                        // The click is handled on the row text rather than through the ListView
                        // item listener.
                        text.setOnClickListener {
                            callback?.selectedBike(bike.iccid)
                            dismiss()
                        }
                    }
                    return view
                }
            }
        }

        view!!.findViewById<Button>(R.id.select_bike_sheet_alert_cancel).setOnClickListener { dismiss() }
    }
}
