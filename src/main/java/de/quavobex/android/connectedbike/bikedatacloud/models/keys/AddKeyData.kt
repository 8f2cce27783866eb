/*
 * Holds three asset strings; property names match the field names used for the JSON keys.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.keys

data class AddKeyData(
    val Asset_ID: String,
    val Asset_Assets_ID: String,
    val Asset_Assets_Name: String
) {
    /**
     * Lists all three fields, each wrapped in single quotes.
     */
    override fun toString(): String {
        return "AddKeyData(Asset_ID='$Asset_ID', Asset_Assets_ID='$Asset_Assets_ID', Asset_Assets_Name='$Asset_Assets_Name')"
    }
}
