/*
 * Groups one App and one Legal object, which Gson reads from the JSON keys App and Legal.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.appadjust

import com.google.gson.annotations.SerializedName

data class App_Adjust(
    @SerializedName("App") val app: App,
    @SerializedName("Legal") val legal: Legal
)
