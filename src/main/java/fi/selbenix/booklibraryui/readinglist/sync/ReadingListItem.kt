package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.common.Guid
import java.util.Date

/**
 * An item in the reading list.
 */
data class ReadingListItem(
    val contentGuid: Guid,
    val addedAt: Date,
)
