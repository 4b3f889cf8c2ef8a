package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList

data class ReadingListResponse(
    val items: List<ReadingListItem>?,
) {
    fun getReadingList(): ReadingList {
        // A missing items array yields an empty reading list, not null.
        return ReadingList(items = items?.map { it.contentGuid }.orEmpty())
    }
}
