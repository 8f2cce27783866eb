package de.quavobex.android.connectedbike.bikedatacloud.models.appadjust

/**
 * Both versions are plain Ints with no range check here.
 */
data class App(
    val Current_Android_Ver: Int,
    val Min_Android_Ver: Int
)
