/*
 * Wraps one UpdateKeyData under the property update_Key, with no other fields.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.keys.UpdateKeyData

data class UpdateKey(
    val update_Key: UpdateKeyData,
)
