/*
 * Event record that Gson fills from JSON by mapping capitalized keys onto fields; every field is
 * nullable and defaults to null, so keys absent from the JSON stay null.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myevents

import com.google.gson.annotations.SerializedName

data class Events(
    @SerializedName("Create_Date") var create_Date: String? = null,
    var ICCID: String? = null,
    @SerializedName("Prio") var prio: Int? = null,
    @SerializedName("Quit_Date") var quit_Date: String? = null,
    @SerializedName("Text") var text: String? = null,
    @SerializedName("Type") var type: Int? = null,
)
