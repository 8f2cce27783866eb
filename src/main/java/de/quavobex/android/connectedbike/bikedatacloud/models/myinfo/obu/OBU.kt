package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.obu

data class OBU(
    val Last_Battery_Level: Double,
    val Last_Battery_Voltage: Double,
    val Last_Ext_Volt: Double,
    val Last_Signal_RSSI: Double,
    val Last_Temp_C: Double,
    val Last_Time: String,
    val Static: Static
) {
    /**
     * Static is printed through its generated data-class toString, so this output carries every
     * Static field.
     */
    override fun toString(): String =
        "OBU(Last_Battery_Level=$Last_Battery_Level, Last_Battery_Voltage=$Last_Battery_Voltage, " +
            "Last_Ext_Volt=$Last_Ext_Volt, Last_Signal_RSSI=$Last_Signal_RSSI, Last_Temp_C=$Last_Temp_C, " +
            "Last_Time='$Last_Time', Static=$Static)"
}
