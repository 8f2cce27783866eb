/*
 * Holds the latest readings of a unit as Gson reads them from JSON, plus the nested Static block
 * of fixed identity strings.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.obu

import com.google.gson.annotations.SerializedName

data class OBU(
    val Last_Battery_Level: Double,
    val Last_Battery_Voltage: Double,
    val Last_Ext_Volt: Double,
    @SerializedName("Last_Signal_RSSI") val last_Signal_RSSI: Double,
    val Last_Temp_C: Double,
    @SerializedName("Last_Time") val last_Time: String,
    @SerializedName("Static") val static: Static
) {
    /**
     * Labels the renamed properties with their JSON keys, so output reads Last_Signal_RSSI,
     * Last_Time and Static.
     */
    override fun toString(): String =
        "OBU(Last_Battery_Level=$Last_Battery_Level, Last_Battery_Voltage=$Last_Battery_Voltage, " +
            "Last_Ext_Volt=$Last_Ext_Volt, Last_Signal_RSSI=$last_Signal_RSSI, Last_Temp_C=$Last_Temp_C, " +
            "Last_Time='$last_Time', Static=$static)"
}
