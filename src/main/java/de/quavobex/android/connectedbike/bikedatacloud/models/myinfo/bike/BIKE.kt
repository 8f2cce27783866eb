/*
 * Gson model of a bike's status, holding Int alarm and lock values and a nested static description
 * read from the JSON key Static.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.bike

import com.google.gson.annotations.SerializedName

data class BIKE(
    val Alarm_critical: Int,
    val Alarm_major: Int,
    val Alarm_warning: Int,
    @SerializedName("BikeManualLocked") val bikeManualLocked: Int,
    val BluetoothLocked: Int,
    val CrashPush: Int,
    val Locked: Int,
    @SerializedName("Static") val static: Static
)
