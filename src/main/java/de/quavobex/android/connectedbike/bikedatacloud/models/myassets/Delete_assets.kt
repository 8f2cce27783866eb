package de.quavobex.android.connectedbike.bikedatacloud.models.myassets

/**
 * Asset_ID defaults to null, so an instance can be built empty.
 */
data class Delete_assets (

    var Asset_ID: String? = null
)
