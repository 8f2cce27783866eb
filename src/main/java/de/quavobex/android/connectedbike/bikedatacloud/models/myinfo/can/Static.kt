package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.can

/**
 * Type is nullable, so callers must handle null besides any Int.
 */
data class Static(
    val Type: Int?
)
