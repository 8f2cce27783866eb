/*
 * Holds a required, reassignable map from string keys to Events.
 */
package de.quavobex.android.connectedbike.bikedatacloud.models

import de.quavobex.android.connectedbike.bikedatacloud.models.myevents.Events

data class MyEvents(
	var my_Events:HashMap<String,Events>)
