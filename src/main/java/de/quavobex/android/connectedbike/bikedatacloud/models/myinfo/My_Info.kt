package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.bike.BIKE
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.can.CAN
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.keys.KeyData
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.obu.OBU

import java.util.HashMap

/**
 * KEYS holds KeyData values, not KeyID; equals and hashCode still include Routes although toString
 * leaves it out.
 */
public data class My_Info (
	val BIKE : BIKE,
    val CAN : CAN,
	val GPS : GPS,
    val KEYS: HashMap<String, KeyData>,
	val OBU : OBU,
	val Routes : Routes
) {
    // Routes is not part of the string form
    override fun toString(): String {
        return "My_Info(BIKE=$BIKE, CAN=$CAN, GPS=$GPS, KEYS=$KEYS, OBU=$OBU)"
    }
}
