/*
 * Empty default bodies let implementers override only the outcomes they need.
 */
package de.brisarix.eConnect.rest

interface RestAddBikeListener {
    fun requestPutBikeDone(iccid: String?) {}
    fun requestPutBikeFailed() {}
}
