package de.quavobex.android.connectedbike.bikedatacloud.models.myuser

/**
 * Every field defaults to null, so Legal() is valid and null means the value was never set.
 */
data class Legal(
    var Disclaimer : Int? = null,
    var Disclaimer_URL : String? = null,
    var Privacy_Policy : Int? = null,
    var Privacy_Policy_URL : String? = null
);
