/*
 * Holds push registrations per platform. Gson reads Android ones from the Android_tokens key.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import com.google.gson.annotations.SerializedName

data class Push_Store (
     @SerializedName("Android_tokens") var android_tokens: List<PhonePushData>?=null,
     var iOS_tokens: List<PhonePushData>?=null
)
