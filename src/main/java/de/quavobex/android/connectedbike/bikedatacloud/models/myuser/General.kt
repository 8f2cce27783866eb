package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

/**
 * Every field defaults to null, so General() builds an empty record that can be filled in one
 * field at a time.
 */
data class General(
    var User_Country : String? = null,
    var User_Language : String? = null,
    var User_First_Name : String? = null,
    var User_Last_Name : String? = null,
    var User_Salutation : Int? = null,
    var Username : String? = null,
    var User_Password : String? = null,
    var User_Login_Email : String? = null,
    var User_Phone : String? = null,
    var User_BDay : String? = null,
    var Creation_Date_V2 : String? = null
);
