/*
 * Holds two URL strings that Gson maps from the Disclaimer_URL and Privacy_Policy_URL JSON keys.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.appadjust

import com.google.gson.annotations.SerializedName

data class Legal(
    @SerializedName("Disclaimer_URL") val disclaimer_URL: String,
    @SerializedName("Privacy_Policy_URL") val privacy_Policy_URL: String
)
