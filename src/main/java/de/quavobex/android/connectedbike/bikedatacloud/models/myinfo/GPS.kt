/*
 * Holds the last GPS fix, speed, time and total kilometres, with Gson mapping capitalised JSON
 * keys onto these fields.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

import com.google.gson.annotations.SerializedName

public data class GPS (
    @SerializedName("Last_Lat") val last_Lat: Double,
	@SerializedName("Last_Lon") val last_Lon : Double,
	val Last_Speed : Double,
	@SerializedName("Last_Time") val last_Time : String,
    @SerializedName("Total_GPS_km") val total_GPS_km : Double
) {
    override fun toString(): String {
        return "GPS(Last_Lat=$last_Lat, Last_Lon=$last_Lon, Last_Speed=$Last_Speed, Last_Time='$last_Time', Total_GPS_km=$total_GPS_km)"
    }
}
