/*
 * Wraps a TreeMap of RouteNo entries, so iteration follows sorted key order.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.routes.RouteNo
import java.util.TreeMap

data class Routes(
    val Routes: TreeMap<String, RouteNo>
)
