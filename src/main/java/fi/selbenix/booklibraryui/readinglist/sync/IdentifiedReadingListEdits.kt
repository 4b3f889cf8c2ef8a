/*
 * Holds the edit list as the event file's top-level object.
 */
package fi.selbenix.booklibraryui.readinglist.sync

internal data class IdentifiedReadingListEdits(
    val edits: List<IdentifiedReadingListEdit>,
)
