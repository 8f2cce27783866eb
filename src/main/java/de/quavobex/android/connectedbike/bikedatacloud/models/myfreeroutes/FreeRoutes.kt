/*
 * Wraps a single ManRoutesInfo, which Gson reads from the JSON key man_routes by matching the
 * field name.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myfreeroutes

data class FreeRoutes(
    val man_routes: ManRoutesInfo
)
