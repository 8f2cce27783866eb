/*
 * Holds one route detail sample that Gson reads from JSON: CAN assist level, cadence and speed,
 * GPS position and speed, sensor readings, and the route distance by CAN and by GPS. Every field
 * is nullable, so any code that reads it must handle null.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.manroute

import com.google.gson.annotations.SerializedName

data class Route_Detail_Info(
    @SerializedName("CAN_Ass_Level") val can_Ass_Level: Int?,
    @SerializedName("CAN_Cadence") val can_Cadence: Double?,
    @SerializedName("CAN_Speed") val can_Speed: Double?,
    @SerializedName("GPS_Lat") val gps_Lat: Double?,
    @SerializedName("GPS_Lon") val gps_Lon: Double?,
    val GPS_P: Int?,
    @SerializedName("GPS_Speed") val gps_Speed: Double?,
    val MyBackupVoltage: Double?,
    @SerializedName("MyFlow") val myFlow: Double?,
    @SerializedName("MyRoughness") val myRoughness: Double?,
    val MySignal: Int?,
    @SerializedName("Route_CAN_km") val route_CAN_km: Double?,
    @SerializedName("Route_GPS_km") val route_GPS_km: Double?
)
