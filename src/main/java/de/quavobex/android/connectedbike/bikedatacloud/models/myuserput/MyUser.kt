/*
 * Wraps one My_User value as the outermost level of this nesting.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuserput

data class MyUser(
    var my_User: My_User
)
