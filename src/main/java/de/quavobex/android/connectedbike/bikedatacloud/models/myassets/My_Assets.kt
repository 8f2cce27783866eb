/*
 * Gson model of one asset with its hash, name and ID under the JSON keys shown; each field is
 * mutable and defaults to null.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myassets

import com.google.gson.annotations.SerializedName

data class My_Assets(
    @SerializedName("Asset_Hash") var asset_Hash: String? = null,
    @SerializedName("Asset_Name") var asset_Name: String? = null,
    @SerializedName("Asset_ID") var asset_ID: String? = null
)
