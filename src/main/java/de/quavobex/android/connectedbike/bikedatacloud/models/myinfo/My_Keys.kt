/*
 * An outer wrapper whose single Keylist field holds the key map.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

data class My_Keys (
	val Keylist : Keylist
)
