package fi.selbenix.booklibraryui.position

/**
 * The user's positions on the server, on all of their devices.
 */
data class ContentPositions(val positions: List<ContentPosition>)
