package de.quavobex.android.connectedbike.bikedatacloud.exceptions

/**
 * Exception wird geworfen, wenn der Body in einer BikeDataCloud Antwort leer ist.
 */
class EmptyBodyException : Exception()
