/*
 * Gson-mapped legal record pairing a disclaimer and a privacy policy, each with its URL.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import com.google.gson.annotations.SerializedName

/**
 * The two flags arrive as Int and the URLs as strings, and all four stay null when absent.
 */
data class Legal(
    @SerializedName("Disclaimer") var disclaimer : Int? = null,
    @SerializedName("Disclaimer_URL") var disclaimer_URL : String? = null,
    @SerializedName("Privacy_Policy") var privacy_Policy : Int? = null,
    @SerializedName("Privacy_Policy_URL") var privacy_Policy_URL : String? = null
);
