/*
 * Holds a status text and an ICCID that stays null unless given.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

data class AssetsResult(
    val status: String,
    val ICCID: String? = null
) {
    companion object {
        val OK = "OK"
        val ASSET_ADD_OK = "ASSET ADD OK"
    }
}
