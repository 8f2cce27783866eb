/*
 * Wraps one required DeleteKeyData value under the property delete_Key.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.keys.DeleteKeyData

data class DeleteKey(
    val delete_Key: DeleteKeyData)
