/*
 * Holds a user's general profile fields, each bound by Gson to the capitalised JSON key in its
 * SerializedName annotation. Every field is nullable, so a missing key leaves null.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

import com.google.gson.annotations.SerializedName

/**
 * Since every parameter defaults to null, Kotlin also emits a no-argument constructor, so
 * General() gives an all-null instance to fill through the var setters.
 */
data class General(
    @SerializedName("User_Country") var user_Country : String? = null,
    @SerializedName("User_Language") var user_Language : String? = null,
    @SerializedName("User_First_Name") var user_First_Name : String? = null,
    @SerializedName("User_Last_Name") var user_Last_Name : String? = null,
    @SerializedName("User_Salutation") var user_Salutation : Int? = null,
    @SerializedName("Username") var username : String? = null,
    @SerializedName("User_Password") var user_Password : String? = null,
    @SerializedName("User_Login_Email") var user_Login_Email : String? = null,
    @SerializedName("User_Phone") var user_Phone : String? = null,
    @SerializedName("User_BDay") var user_BDay : String? = null,
    @SerializedName("Creation_Date_V2") var creation_Date_V2 : String? = null
);
