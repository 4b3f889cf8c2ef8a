package fi.selbenix.booklibraryui.position

/**
 * The positions last read from the server, and the ETag to send with the next read.
 */
data class ServerState(val contentPositions: ContentPositions, val etag: String?)
