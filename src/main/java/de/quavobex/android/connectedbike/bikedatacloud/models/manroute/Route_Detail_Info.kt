package de.quavobex.android.connectedbike.bikedatacloud.models.manroute

/**
 * Every field is nullable with no default, so construction needs all thirteen values and reads
 * need null checks.
 */
data class Route_Detail_Info(
    val CAN_Ass_Level: Int?,
    val CAN_Cadence: Double?,
    val CAN_Speed: Double?,
    val GPS_Lat: Double?,
    val GPS_Lon: Double?,
    val GPS_P: Int?,
    val GPS_Speed: Double?,
    val MyBackupVoltage: Double?,
    val MyFlow: Double?,
    val MyRoughness: Double?,
    val MySignal: Int?,
    val Route_CAN_km: Double?,
    val Route_GPS_km: Double?
)
