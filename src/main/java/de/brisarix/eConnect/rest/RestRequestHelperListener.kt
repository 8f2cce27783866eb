/*
 * Callbacks for the outcomes of cloud REST requests, each with an empty default body, so an
 * implementer overrides only the results it needs.
 */
package de.brisarix.eConnect.rest

import de.quavobex.android.connectedbike.bikedatacloud.models.MyEvents
import de.quavobex.android.connectedbike.bikedatacloud.models.MyFreeRoutes
import de.quavobex.android.connectedbike.bikedatacloud.models.MyInfo

interface RestRequestHelperListener {
    fun requestMyInfoDone(myInfo: MyInfo?) {}

    fun requestMyInfoFailed() {}

    fun requestMyUserDone() {}

    fun requestMyUserFail() {}

    fun requestPusTokenDone() {}

    fun requestPutKeyDone() {}

    fun requestPutKeyFail() {}

    /**
     * Success callbacks that carry data take nullable payloads, so implementers must handle a null
     * result as well as a value.
     */
    fun requestMyFreeRoutesDone(myFreeRoutes: MyFreeRoutes?) {}

    fun requestMyFreeRoutesFail() {}

    fun requestMyEventsDone(value: MyEvents?) {}

    fun requestMyEventsFail() {}

    fun requestMyEventsPutDone() {}

    fun requestMyEventsPutFail() {}

    fun requestRoutesDone() {}

    fun requestRoutesFailed() {}

    fun requestManRoutesDone() {}

    fun requestManRoutesFailed() {}
}
