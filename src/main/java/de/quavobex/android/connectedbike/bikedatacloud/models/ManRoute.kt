/*
 * Holds optional route details keyed by string, plus an optional status text.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.manroute.RouteDetails

data class ManRoute(
	var man_routes:HashMap<String, RouteDetails>? = null,
	var status:String? = null
)
{
	/**
	 * Leaves status out of the text.
	 */
	override fun toString(): String {
		return "ManRoute(man_routes=$man_routes)"
	}
}
