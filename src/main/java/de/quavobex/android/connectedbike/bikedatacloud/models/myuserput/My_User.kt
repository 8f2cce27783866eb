/*
 * Holds one Push_Store as the middle level between MyUser and the push data.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuserput

data class My_User(
    var Push_Store: Push_Store,
)
