/*
 * Wraps one nullable Int read from the JSON key Type, so an absent key can leave type null.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.can

import com.google.gson.annotations.SerializedName

data class Static(
    @SerializedName("Type") val type: Int?
)
