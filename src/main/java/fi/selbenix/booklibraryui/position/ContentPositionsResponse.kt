package fi.selbenix.booklibraryui.position

/**
 * A positions read with the ETag that it came with.
 */
internal data class ContentPositionsResponse(val contentPositions: ContentPositions, val etag: String?)
