/*
 * Summary of one route: averages, drive and online durations in seconds, CAN and GPS distances in
 * km, top speed and start and stop coordinates, plus per-key detail entries; Gson matches the
 * unannotated fields by their exact names.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myfreeroutes

import com.google.gson.annotations.SerializedName

import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.Route_Detail_Info

import java.util.HashMap

data class ManRoutesInfo(
    val Avg_Flow: Double,
    val Avg_Roughness: Double,
    val Drive_Duration_Sec: Int,
    val Online_Duration_Sec: Int,
    val Route_CAN_km: Double,
    val Route_GPS_km: Double,
    val Route_max_kmh: Double,
    val Start_Lat: Double,
    val Start_Lon: Double,
    val Stop_Lat: Double,
    val Stop_Lon: Double,
    @SerializedName("Route_Detail_Info") val route_Detail_Info: HashMap<String, Route_Detail_Info>?
)
