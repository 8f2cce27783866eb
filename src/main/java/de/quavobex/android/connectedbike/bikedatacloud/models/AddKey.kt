/*
 * Wraps one required AddKeyData value under the property add_Key.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.keys.AddKeyData

data class AddKey(
    val add_Key: AddKeyData)
