/*
 * Holds the two asset ID strings shared with AddKeyData, without the name.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.keys

data class DeleteKeyData(
    val Asset_ID: String,
    val Asset_Assets_ID: String
) {
    /**
     * Prints both IDs in single quotes.
     */
    override fun toString(): String {
        return "DeleteKeyData(Asset_ID='$Asset_ID', Asset_Assets_ID='$Asset_Assets_ID')"
    }
}
