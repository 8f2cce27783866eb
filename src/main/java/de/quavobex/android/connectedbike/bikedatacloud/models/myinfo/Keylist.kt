/*
 * Wraps a string-keyed map of KeyID records under the JSON field KeyID.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

import java.util.HashMap

data class Keylist (
	val KeyID : HashMap<String, KeyID>
)
