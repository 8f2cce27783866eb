/*
 * Holds an asset ID and name, without Asset_ID; UpdateKey wraps it.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.keys

data class UpdateKeyData(
    val Asset_Assets_ID: String,
    val Asset_Assets_Name: String
) {
    /**
     * Prints both fields, each in single quotes.
     */
    override fun toString(): String {
        return "UpdateKeyData(Asset_Assets_ID='$Asset_Assets_ID', Asset_Assets_Name='$Asset_Assets_Name')"
    }
}
