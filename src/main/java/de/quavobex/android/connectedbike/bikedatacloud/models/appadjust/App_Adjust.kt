package de.quavobex.android.connectedbike.bikedatacloud.models.appadjust

/**
 * Groups version info and legal links; both parts are non-null.
 */
data class App_Adjust(
    val App: App,
    val Legal: Legal
)
