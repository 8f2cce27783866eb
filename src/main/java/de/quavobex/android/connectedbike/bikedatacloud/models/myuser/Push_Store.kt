package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

/**
 * A missing platform list is null, not an empty list.
 */
data class Push_Store (
     var Android_tokens: List<PhonePushData>?=null,
     var iOS_tokens: List<PhonePushData>?=null
)
