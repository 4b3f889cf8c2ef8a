/*
 * Turns the server reply's items into a ReadingList of content GUIDs, treating null items as
 * empty.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList

data class ReadingListResponse(
    val items: List<ReadingListItem>?,
) {
    val readingList: ReadingList get() {
        return ReadingList(bookGuids = items?.map { it.contentGuid }.orEmpty())
    }
}
