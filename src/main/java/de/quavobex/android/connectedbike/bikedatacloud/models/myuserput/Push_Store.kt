/*
 * Puts the PhonePushData under Android_tokens as the innermost level of this nesting.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuserput

import de.quavobex.android.connectedbike.bikedatacloud.models.myuser.PhonePushData

data class Push_Store(
    var Android_tokens: PhonePushData,
)
