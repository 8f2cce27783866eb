package de.quavobex.android.connectedbike.bikedatacloud.models.manroute

import com.google.gson.annotations.SerializedName
import java.util.HashMap

/**
 * Übersicht über eine Manuelle Route
 */
data class RouteDetails (
    @SerializedName("Route_Delete") var route_Delete: Int? = null,
    var Route_Description: String? = null,
    @SerializedName("Route_Name") var route_Name: String? = "",
    @SerializedName("Route_Start") var route_Start: String? = null,
    @SerializedName("Route_Stop") var route_Stop: String? = null,
    @SerializedName("Avg_Flow") var avg_Flow: Double? = null,
    @SerializedName("Avg_Roughness") var avg_Roughness: Double? = null,
    @SerializedName("Route_CAN_km") var route_CAN_km: Double? = null,
    @SerializedName("Route_GPS_km") var route_GPS_km: Double? = null,
    @SerializedName("Man_Duration_Sec") var man_Duration_Sec: Int? = null,
    @SerializedName("Drive_Duration_Sec") var drive_Duration_Sec: Int? = null,
    @SerializedName("Route_max_kmh") var route_max_kmh: Double? = null,
    @SerializedName("Start_Lat") var start_Lat: Double? = null,
    @SerializedName("Start_Lon") var start_Lon: Double? = null,
    @SerializedName("Stop_Lat") var stop_Lat: Double? = null,
    @SerializedName("Stop_Lon") var stop_Lon: Double? = null,
    @SerializedName("Route_Detail_Info") var route_Detail_Info: HashMap<String, Route_Detail_Info>? = null
)
