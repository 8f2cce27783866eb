/*
 * Holds one key record read by Gson from JSON; only the Name key is renamed onto the lowercase
 * name property.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.keys

import com.google.gson.annotations.SerializedName

data class KeyData(
    val Battery: Int,
    val Create: String,
    @SerializedName("Name") val name: String,
    val Type: Int
) {
    override fun toString(): String =
        "KeyData(Battery=$Battery, Create='$Create', Name='$name', Type=$Type)"
}
