package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

/**
 * Every field has a default, so a no-argument constructor is generated.
 */
data class PhonePushData(
    var Phone_Name: String? = null,
    var Push_Token: String? = null,
    var Delete: Int? = null
)
