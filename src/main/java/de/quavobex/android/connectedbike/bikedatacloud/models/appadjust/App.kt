/*
 * Carries two integer version fields that Gson fills from the JSON keys given in SerializedName.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.appadjust

import com.google.gson.annotations.SerializedName

data class App(
    @SerializedName("Current_Android_Ver") val current_Android_Ver: Int,
    @SerializedName("Min_Android_Ver") val min_Android_Ver: Int
)
