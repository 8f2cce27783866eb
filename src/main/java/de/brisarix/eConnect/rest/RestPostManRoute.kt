/*
 * Callbacks for a successful start with a nullable value, a successful stop, and failure.
 */
package de.brisarix.eConnect.rest

interface RestPostManRoute {
    fun restManRouteStartFinished(value: String?)
    fun restManRouteFailed()
    fun restManRouteStopFinished()
}
