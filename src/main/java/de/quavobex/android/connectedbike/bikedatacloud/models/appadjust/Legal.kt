package de.quavobex.android.connectedbike.bikedatacloud.models.appadjust

/**
 * URLs are kept as raw Strings; nothing here checks their format.
 */
data class Legal(
    val Disclaimer_URL: String,
    val Privacy_Policy_URL: String
)
