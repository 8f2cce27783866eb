/*
 * Carries one route's summary values, all nullable and null by default, and moves them through
 * Android Parcels with a custom Parceler. The companion's write puts twelve fields into the parcel
 * in a fixed sequence, and create reads them back in that same sequence into a fresh default
 * instance, so the two methods must change together. Detail_Info appears in toString but not in
 * the parcel, so it comes back null after a round trip.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.routes

import android.os.Parcel
import android.os.Parcelable
import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.Route_Detail_Info
import kotlinx.android.parcel.Parceler
import kotlinx.android.parcel.Parcelize

@Parcelize
data class RouteNo(
    var Avg_Flow: Double? = null,
    var Avg_Roughness: Double? = null,
    var Criteria: String? = null,
    var Route_CAN_km: Double? = null,
    var Route_GPS_km: Double? = null,
    var Route_max_kmh: Double? = null,
    var StartTime: String? = null,
    var Start_Lat: Double? = null,
    var Start_Lon: Double? = null,
    var StopTime: String? = null,
    var Stop_Lat: Double? = null,
    var Stop_Lon: Double? = null,
    var Detail_Info: HashMap<String, Route_Detail_Info>? = null,
) : Parcelable {

    /**
     * Replaces the data-class string and prints the Detail_Info value under the label
     * Route_Detail_Info.
     */
    override fun toString(): String =
        "RouteNo(Avg_Flow=$Avg_Flow, Avg_Roughness=$Avg_Roughness, Criteria=$Criteria, " +
            "Route_CAN_km=$Route_CAN_km, Route_GPS_km=$Route_GPS_km, Route_max_kmh=$Route_max_kmh, " +
            "StartTime=$StartTime, Start_Lat=$Start_Lat, Start_Lon=$Start_Lon, StopTime=$StopTime, " +
            "Stop_Lat=$Stop_Lat, Stop_Lon=$Stop_Lon, Route_Detail_Info=$Detail_Info)"

    // Null values are written too, so create reads every field back in order. Detail_Info is not parceled.
    companion object : Parceler<RouteNo> {
        /**
         * writeValue stores a type tag with each Double, so a null can be written and read back as
         * null, while writeString handles a null String itself.
         */
        override fun RouteNo.write(parcel: Parcel, flags: Int) {
            parcel.writeValue(Avg_Flow)
            parcel.writeValue(Avg_Roughness)
            parcel.writeString(Criteria)
            parcel.writeValue(Route_CAN_km)
            parcel.writeValue(Route_GPS_km)
            parcel.writeValue(Route_max_kmh)
            parcel.writeString(StartTime)
            parcel.writeValue(Start_Lat)
            parcel.writeValue(Start_Lon)
            parcel.writeString(StopTime)
            parcel.writeValue(Stop_Lat)
            parcel.writeValue(Stop_Lon)
        }

        /**
         * Starts from the no-argument instance, where every field is null, and fills fields in the
         * order write uses. A change in order or count would move later values into the wrong
         * fields or fail a cast.
         */
        override fun create(parcel: Parcel): RouteNo {
            val no = RouteNo()
            // readValue returns the tagged value untyped, and the nullable cast turns a written
            // null back into null.
            no.Avg_Flow = parcel.readValue(Double::class.java.classLoader) as Double?
            no.Avg_Roughness = parcel.readValue(Double::class.java.classLoader) as Double?
            no.Criteria = parcel.readString()
            no.Route_CAN_km = parcel.readValue(Double::class.java.classLoader) as Double?
            no.Route_GPS_km = parcel.readValue(Double::class.java.classLoader) as Double?
            no.Route_max_kmh = parcel.readValue(Double::class.java.classLoader) as Double?
            no.StartTime = parcel.readString()
            no.Start_Lat = parcel.readValue(Double::class.java.classLoader) as Double?
            no.Start_Lon = parcel.readValue(Double::class.java.classLoader) as Double?
            no.StopTime = parcel.readString()
            no.Stop_Lat = parcel.readValue(Double::class.java.classLoader) as Double?
            no.Stop_Lon = parcel.readValue(Double::class.java.classLoader) as Double?
            return no
        }
    }
}
