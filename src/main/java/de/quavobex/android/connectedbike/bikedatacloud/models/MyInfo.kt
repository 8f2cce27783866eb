/*
 * Holds a nullable map from string keys to My_Info, plus a required My_Keys.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Info
import de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.My_Keys

data class MyInfo (
	val my_Info:HashMap<String, My_Info>?,
	val my_Keys:My_Keys)
