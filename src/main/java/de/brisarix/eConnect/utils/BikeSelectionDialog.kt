package de.brisarix.eConnect.utils

/**
 * Holds the types shared by the bike selection: the list is shown by SelectBikeSheet.
 */
class BikeSelectionDialog {

    /**
     * Told the ICCID of the bike the user picked.
     */
    interface BikeSelectionDialogCallback {
        fun selectedBike(iccid: String)
    }

    /**
     * One row of the selection: the bike's ICCID and the name shown for it.
     */
    data class BikeSelectionStructure(val iccid: String, val bikeName: String)
}
