/*
 * Wraps one required App_Adjust value under the property app_adjust.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.appadjust.App_Adjust

data class AppAdjust(
	val app_adjust:App_Adjust
)
