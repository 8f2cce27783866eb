/*
 * A user record as Gson maps it: annotated properties read capitalized JSON keys, while App and
 * SOS use their own names. Every section stays null when absent, and Contract maps string keys to
 * contracts.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import com.google.gson.annotations.SerializedName
import java.util.HashMap

data class My_User (
    val App: App?=null,
    @SerializedName("Legal") var legal: Legal?=null,
    @SerializedName("Contract") val contract: HashMap<String,Contract>?=null,
    @SerializedName("General") var general: General?=null,
    var SOS: Sos?=null,
    @SerializedName("Push_Store") var push_Store: Push_Store?=null,
    @SerializedName("Reset_Password") var reset_Password: Reset_Password?=null
)
