/*
 * Read-only contract record holding expiry date, type and brand as non-null strings.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

data class Contract(
        val Expird_Date : String,
        val Type : String,
        val Brand : String
);
