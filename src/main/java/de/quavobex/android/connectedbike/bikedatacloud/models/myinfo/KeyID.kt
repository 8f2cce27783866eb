/*
 * A per-key record holding a battery value, a name and a numeric type.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

public data class KeyID (
    val Battery: Int,
	val Name : String,
	val Type: Int	
)
