/*
 * Keeps no list of its own: reads go to the host, and update hands the change to the host before
 * telling the registered listeners.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost

/**
 * A store that keeps the reading list in the host only.
 */
class ReadingListHostStore(override val readingListHost: ReadingListHost) : ReadingListStore {
    /**
     * A set, so adding the same listener twice still notifies it only once.
     */
    private val listeners = mutableSetOf<ReadingListDidUpdateListener>()

    override val readingList: ReadingList?
        get() = readingListHost.readingList()

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    /**
     * Listeners are called on a copy of the set, so one may remove itself during the call.
     */
    override fun update(readingList: ReadingList, previousReadingList: ReadingList?) {
        readingListHost.onDidUpdateReadingList(readingList, previousReadingList)
        // The change is local, and the controller deletes the books it removes itself.
        listeners.toSet().forEach { it.onUpdate(readingList, previousReadingList, false) }
    }

    /**
     * The host holds the only copy, so there is nothing remote to refresh.
     */
    override fun refresh() {}

    /**
     * Reports an empty list to the host, with the current one as the previous list; listeners are
     * not told.
     */
    override fun clear() {
        readingListHost.onDidUpdateReadingList(ReadingList(emptyList()), readingList)
    }
}
