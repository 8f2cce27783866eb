/*
 * Wraps one required FreeRoutes value under the property myfreeroutes.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.myfreeroutes.FreeRoutes

data class MyFreeRoutes(
	val myfreeroutes:FreeRoutes)
