/*
 * Mutable holder for an asset's ID and its two rahmen string fields, all non-null.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models.myoemasset

data class Myoem_asset(
    var Asset_ID : String,
    var Asset_rahmen_drawing_id : String,
    var Asset_rahmen_serialno : String
);
