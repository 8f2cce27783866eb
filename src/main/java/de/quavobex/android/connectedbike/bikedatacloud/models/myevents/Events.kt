package de.quavobex.android.connectedbike.bikedatacloud.models.myevents

/**
 * Every field defaults to null, so a value that is left out stays null instead of failing.
 */
data class Events(
    var Create_Date: String? = null,
    var ICCID: String? = null,
    var Prio: Int? = null,
    var Quit_Date: String? = null,
    var Text: String? = null,
    var Type: Int? = null,
)
