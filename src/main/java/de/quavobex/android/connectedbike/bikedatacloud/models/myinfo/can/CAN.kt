package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.can

/**
 * Static here resolves to can.Static from this package, and may be null, unlike the bike model.
 */
data class CAN(
    val Last_Avg_Speed: Double,
    val Last_Battery_Level: Double,
    val Last_Battery_Range_km: Double,
    val Last_MAX_Speed: Double,
    val Last_Power_Step: Int,
    val Last_Speed: Double,
    val Last_Time: String,
    val Total_CAN_km: Double,
    val Valid: Int,
    val Static: Static?
) {
    // Last_Time is printed in single quotes
    override fun toString(): String {
        // This hand-written toString replaces the data class default, so any new property must be
        // added here too or it won't be printed.
        return "CAN(Last_Avg_Speed=$Last_Avg_Speed, Last_Battery_Level=$Last_Battery_Level, " +
            "Last_Battery_Range_km=$Last_Battery_Range_km, Last_MAX_Speed=$Last_MAX_Speed, " +
            "Last_Power_Step=$Last_Power_Step, Last_Speed=$Last_Speed, Last_Time='$Last_Time', " +
            "Total_CAN_km=$Total_CAN_km, Valid=$Valid, Static=$Static)"
    }
}
