/*
 * Common face of the reading list's storage: readers get the current list, listeners hear of
 * changes, and writers pass both the new and the previous list.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

/**
 * Where the reading list lives: the host, or the sync server with its local edit log.
 */
interface ReadingListStore {
    val readingList: ReadingList?
    val readingListHost: ReadingListHost

    fun addListener(listener: ReadingListDidUpdateListener)
    fun removeListener(listener: ReadingListDidUpdateListener)

    /**
     * Replaces previousReadingList with readingList.
     */
    fun update(readingList: ReadingList, previousReadingList: ReadingList?)
    fun refresh()
    fun clear()
}
