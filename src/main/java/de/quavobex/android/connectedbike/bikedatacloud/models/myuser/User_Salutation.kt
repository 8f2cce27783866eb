/*
 * Gson reads and writes these constants as the strings "0", "1" and "2", matching each salutation
 * code.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import com.google.gson.annotations.SerializedName

enum class User_Salutation (val salutation: Int){
    @SerializedName("0")nothing(0),
    @SerializedName("1") female(1),
    @SerializedName("2")male(2);
}
