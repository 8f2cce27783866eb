package de.quavobex.android.connectedbike.bikedatacloud.models.manroute

import java.util.HashMap

/**
 * Übersicht über eine Manuelle Route
 */
data class RouteDetails (
    var Route_Delete: Int? = null,
    var Route_Description: String? = null,
    var Route_Name: String? = "",
    var Route_Start: String? = null,
    var Route_Stop: String? = null,
    var Avg_Flow: Double? = null,
    var Avg_Roughness: Double? = null,
    var Route_CAN_km: Double? = null,
    var Route_GPS_km: Double? = null,
    var Man_Duration_Sec: Int? = null,
    var Drive_Duration_Sec: Int? = null,
    var Route_max_kmh: Double? = null,
    var Start_Lat: Double? = null,
    var Start_Lon: Double? = null,
    var Stop_Lat: Double? = null,
    var Stop_Lon: Double? = null,
    var Route_Detail_Info: HashMap<String, Route_Detail_Info>? = null
)
