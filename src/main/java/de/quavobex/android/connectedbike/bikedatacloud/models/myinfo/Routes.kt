/*
 * Monthly route totals and route ids, where only route_active_id can be reassigned.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo

public data class Routes (
	val km_this_month : Double,
    var route_active_id: Int,
    val routes_this_month: Int,
    val time_this_month_in_sec: Int,
    val route_last_id: Int
)
