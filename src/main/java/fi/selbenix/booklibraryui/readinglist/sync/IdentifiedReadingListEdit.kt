package fi.selbenix.booklibraryui.readinglist.sync

import java.util.UUID

/**
 * Adds a uuid to a [ReadingListEdit].
 */
data class IdentifiedReadingListEdit(
    val edit: ReadingListEdit,
    val identifier: UUID = UUID.randomUUID(),
)
