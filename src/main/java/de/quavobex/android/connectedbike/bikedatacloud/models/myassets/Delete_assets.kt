/*
 * Gson body that names one asset by its Asset_ID; the ID defaults to null when it is not given.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myassets

import com.google.gson.annotations.SerializedName

data class Delete_assets (

    @SerializedName("Asset_ID") var asset_ID: String? = null
)
