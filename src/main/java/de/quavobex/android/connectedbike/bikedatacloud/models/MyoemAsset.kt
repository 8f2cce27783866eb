/*
 * Wraps one Myoem_asset value, which is null unless given.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.myoemasset.Myoem_asset

data class MyoemAsset(
	var myoem_asset:Myoem_asset? = null)
