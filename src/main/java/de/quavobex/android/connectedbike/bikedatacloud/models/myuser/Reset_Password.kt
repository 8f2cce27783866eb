/*
 * Reset-password request data as three non-null strings, keyed by property name.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

data class Reset_Password (
    val User_Login_Email: String,
    val User_Language: String,
    val User_Password: String
)
