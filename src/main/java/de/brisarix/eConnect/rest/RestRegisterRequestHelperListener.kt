/*
 * Registration outcome callback: success or failure, with no payload.
 */
package de.brisarix.eConnect.rest

interface RestRegisterRequestHelperListener {
    fun registrationDone()
    fun registrationFailed()
}
