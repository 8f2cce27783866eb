/*
 * Wraps one My_User value, which is null unless given.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.My_User

data class MyUser(
	var my_User:My_User? = null)
