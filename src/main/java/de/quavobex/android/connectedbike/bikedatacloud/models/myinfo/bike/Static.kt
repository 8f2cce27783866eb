/*
 * Holds a bike's fixed descriptive strings for Gson. Only Asset_register_type needs
 * @SerializedName, because its JSON key is capitalized while the property name is lowercase.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myinfo.bike

import com.google.gson.annotations.SerializedName

data class Static(
    val bike_picture: String,
    val country_product: String,
    val dev_reg_time: String,
    val motorserial: String,
    val name: String,
    val product_code: String,
    val rahmen_drawing_id: String,
    val rahmen_serialno: String,
    val user_reg_time: String,
    @SerializedName("Asset_register_type") val asset_register_type: Int
)
