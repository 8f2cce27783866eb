/*
 * User name and password pair handed to BikeDataCloudApi for basic authentication.
 */
package de.quavobex.android.connectedbike.bikedatacloud

data class Auth (
    val user: String,
    val password: String
)
