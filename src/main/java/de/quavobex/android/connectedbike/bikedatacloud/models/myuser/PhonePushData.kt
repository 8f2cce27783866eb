/*
 * One phone's push registration. Gson reads the token from the Push_Token key.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import com.google.gson.annotations.SerializedName

data class PhonePushData(
    var Phone_Name: String? = null,
    @SerializedName("Push_Token") var push_Token: String? = null,
    var Delete: Int? = null
)
