/*
 * The top-level info model that Gson fills from one JSON object, with nested bike, CAN, GPS, key,
 * OBU and route sections. KEYS maps string ids to KeyData entries.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

import com.google.gson.annotations.SerializedName
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.bike.BIKE
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.can.CAN
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.keys.KeyData
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.obu.OBU

import java.util.HashMap

public data class My_Info (
	val BIKE : BIKE,
    @SerializedName("CAN") @get:JvmName("getCAN") val can : CAN,
	@SerializedName("GPS") @get:JvmName("getGPS") val gps : GPS,
    val KEYS: HashMap<String, KeyData>,
	val OBU : OBU,
	@SerializedName("Routes") val routes : Routes
) {
    // Routes is not part of the string form
    override fun toString(): String {
        return "My_Info(BIKE=$BIKE, CAN=$can, GPS=$gps, KEYS=$KEYS, OBU=$OBU)"
    }
}
