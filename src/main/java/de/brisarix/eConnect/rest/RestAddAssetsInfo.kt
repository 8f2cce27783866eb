/*
 * Callback pair reporting success or failure, with no details passed.
 */
package de.brisarix.eConnect.rest

interface RestAddAssetsInfo {
    fun addAssetsInfoDone()
    fun addAssetsInfoFail()
}
