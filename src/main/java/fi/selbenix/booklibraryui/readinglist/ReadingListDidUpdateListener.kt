/*
 * Callback that a ReadingListStore runs after its list changes, getting the new and the previous
 * list.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList

/**
 * Told when a store's reading list changes.
 */
interface ReadingListDidUpdateListener {
    fun onUpdate(newReadingList: ReadingList?, oldReadingList: ReadingList?, shouldDeleteRemovedBooks: Boolean)
}
