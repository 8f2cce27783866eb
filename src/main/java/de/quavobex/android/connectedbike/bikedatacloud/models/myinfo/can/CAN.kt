/*
 * Gson model of the latest CAN readings: speeds, battery, range and distance. Its nested Static is
 * nullable, so a response without the Static key can be stored.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.can

import com.google.gson.annotations.SerializedName

data class CAN(
    val Last_Avg_Speed: Double,
    val Last_Battery_Level: Double,
    @SerializedName("Last_Battery_Range_km") val last_Battery_Range_km: Double,
    val Last_MAX_Speed: Double,
    @SerializedName("Last_Power_Step") val last_Power_Step: Int,
    val Last_Speed: Double,
    val Last_Time: String,
    @SerializedName("Total_CAN_km") val total_CAN_km: Double,
    @SerializedName("Valid") val valid: Int,
    @SerializedName("Static") val static: Static?
) {
    // Last_Time is printed in single quotes
    override fun toString(): String {
        // Prints the JSON key spellings rather than the lowercase property names, so valid=1 shows
        // as Valid=1 and static appears as Static.
        return "CAN(Last_Avg_Speed=$Last_Avg_Speed, Last_Battery_Level=$Last_Battery_Level, " +
            "Last_Battery_Range_km=$last_Battery_Range_km, Last_MAX_Speed=$Last_MAX_Speed, " +
            "Last_Power_Step=$last_Power_Step, Last_Speed=$Last_Speed, Last_Time='$Last_Time', " +
            "Total_CAN_km=$total_CAN_km, Valid=$valid, Static=$static)"
    }
}
