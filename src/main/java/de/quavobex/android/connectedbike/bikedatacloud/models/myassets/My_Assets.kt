package de.quavobex.android.connectedbike.bikedatacloud.models.myassets

/**
 * All fields default to null, and equality compares all three values.
 */
data class My_Assets(
    var Asset_Hash: String? = null,
    var Asset_Name: String? = null,
    var Asset_ID: String? = null
)
