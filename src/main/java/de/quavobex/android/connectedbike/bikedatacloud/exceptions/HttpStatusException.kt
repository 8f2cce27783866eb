package de.quavobex.android.connectedbike.bikedatacloud.exceptions

/**
 * Exception wird geworfen, wenn der HTTP Status nicht dem erwarteten Status entspricht.
 *
 * @property statusCode Der erhaltene HTTP Status Code, [Coding HTTP Status code](https://en.wikipedia.org/wiki/List_of_HTTP_status_codes)
 */
class HttpStatusException(message: String, val statusCode: Int) : Exception(message)
