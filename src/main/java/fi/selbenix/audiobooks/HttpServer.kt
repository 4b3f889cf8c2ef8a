/*
 * Serves local HTTP requests by delegating each one to the response provider.
 */
package fi.selbenix.audiobooks

import fi.iki.elonen.NanoHTTPD

// Port 0 lets the system pick a free port.
internal class HttpServer(private val responseProvider: ResponseProvider) :
    NanoHTTPD("localhost", 0) {
    override fun serve(session: IHTTPSession?): Response {
        return when (session) {
            // A null session gets an empty internal-error response and never reaches the provider.
            null -> newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/html", "")
            else -> responseProvider.handleRequest(session)
        }
    }
}
