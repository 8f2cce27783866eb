package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import java.util.HashMap

/**
 * Every section defaults to null, so an instance can hold only some sections.
 */
data class My_User (
    val App: App?=null,
    var Legal: Legal?=null,
    val Contract: HashMap<String,Contract>?=null,
    var General: General?=null,
    var SOS: Sos?=null,
    var Push_Store: Push_Store?=null,
    var Reset_Password: Reset_Password?=null
)
