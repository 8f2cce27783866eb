/*
 * Holds the identity strings Gson reads from the Static object nested in the OBU JSON; each key
 * matches its property name.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.obu

data class Static(
    val blever: String,
    val c8y_id: String,
    val fwver: String,
    val hwver: String,
    val iccid: String,
    val imei: String,
    val model: String,
    val serial: String
)
