package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.common.Guid
import java.util.Date

/**
 * Represents an adding or removing of content from the reading list.
 */
data class ReadingListEdit(
    val contentGuid: Guid,
    val newState: NewState,
    val changedAt: Date = Date(),
) {
    /**
     * NewStateParser writes these as "active" and "removed".
     */
    enum class NewState {
        ACTIVE,
        REMOVED,
    }
}
