package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.bike

/**
 * Static resolves to bike.Static in this package, not can.Static.
 */
data class BIKE(
    val Alarm_critical: Int,
    val Alarm_major: Int,
    val Alarm_warning: Int,
    val BikeManualLocked: Int,
    val BluetoothLocked: Int,
    val CrashPush: Int,
    val Locked: Int,
    val Static: Static
)
