/*
 * Contract for turning one NanoHTTPD session into an HTTP response.
 */
package fi.selbenix.audiobooks

import fi.iki.elonen.NanoHTTPD

interface ResponseProvider {
    fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response
}
