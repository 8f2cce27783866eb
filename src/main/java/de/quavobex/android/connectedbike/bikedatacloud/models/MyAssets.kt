/*
 * Holds three optional parts, each null by default; my_Assets and update_Assets share the type
 * My_Assets.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.Delete_assets
import de.quavobex.android.connectedbike.bikedatacloud.models.myassets.My_Assets

data class MyAssets(
	var my_Assets: My_Assets? = null,
	var delete_Assets: Delete_assets? = null,
	var update_Assets: My_Assets? = null)
