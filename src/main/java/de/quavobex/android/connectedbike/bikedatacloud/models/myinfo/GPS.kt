package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

public data class GPS (
    val Last_Lat: Double,
	val Last_Lon : Double,
	val Last_Speed : Double,
	val Last_Time : String,
    val Total_GPS_km : Double
) {
    override fun toString(): String {
        // Same shape as the generated form, except Last_Time is wrapped in quotes.
        return "GPS(Last_Lat=$Last_Lat, Last_Lon=$Last_Lon, Last_Speed=$Last_Speed, Last_Time='$Last_Time', Total_GPS_km=$Total_GPS_km)"
    }
}
