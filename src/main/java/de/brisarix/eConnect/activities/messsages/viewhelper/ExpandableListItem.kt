package de.brisarix.eConnect.activities.messsages.viewhelper

/**
 * This is used to simulate a expandable list with a recycler view.
 * see [AccordeonViewSimulator]
 */
class ExpandableListItem(val title : String, imgResource : Int, var text : String){
    /**
     * Items start collapsed. Tapping the header image in the adapter toggles this flag.
     */
    var isExpanded = false

    val imgResource : Int = imgResource
}
