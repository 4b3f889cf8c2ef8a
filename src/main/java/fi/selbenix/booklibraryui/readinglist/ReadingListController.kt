/*
 * Keeps a reading list of book guids in step with a ReadingListStore and removes dropped books
 * from the BookLibrary. Edits copy the store's current guids, build a new ReadingList and pass it
 * with the previous list to the store's update. Each guid that was added or removed is then logged
 * through an optional event logger. The controller listens to one store at a time. When that store
 * reports an update, it may delete removed books and then notifies library listeners through
 * BookLibraryHolder.
 */
package fi.selbenix.booklibraryui.readinglist

import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

class ReadingListController(private val bookLibrary: BookLibrary) {
    private var readingListStore: ReadingListStore? = null
        private set
    val guids: List<Guid>?
        get() = readingListStore?.readingList?.bookGuids
    private val eventLogger: ProviderSingleWrapper<Optional<BookEventLogger>> = Provider.bookEventLogger
    /**
     * Removed books are deleted before refreshLocalReadingList runs, and only when the store
     * passes shouldDeleteRemovedBooks.
     */
    private val updateListener: ReadingListDidUpdateListener = object : ReadingListDidUpdateListener {
        override fun onUpdate(newReadingList: ReadingList?, oldReadingList: ReadingList?, shouldDeleteRemovedBooks: Boolean) {
            if (shouldDeleteRemovedBooks) {
                deleteRemovedBooks(newReadingList, oldReadingList)
            }
            refreshLocalReadingList()
        }
    }

    val hasReadingListStore: Boolean
        get() = readingListStore != null

    /**
     * The listener is detached from the old store first, so a replaced store stops triggering
     * deletes and refreshes here.
     */
    fun setReadingListStore(readingListStore: ReadingListStore) {
        this.readingListStore?.removeListener(updateListener)
        this.readingListStore = readingListStore
        readingListStore.addListener(updateListener)
    }

    fun clear() {
        readingListStore?.clear()
    }

    fun addToReadingList(guid: Guid) {
        val readingList = readingListStore?.readingList
        // With no store or no list, this starts from an empty list. A guid already on the list
        // changes nothing and logs nothing.
        val guidList: MutableList<Guid> = readingList?.bookGuids?.toMutableList() ?: arrayListOf<Guid>()
        if (!guidList.contains(guid)) {
            guidList.add(guid)
            updateReadingList(ReadingList(guidList), readingList)
        }
    }

    fun removeFromReadingList(guid: Guid) {
        // With no store or no list, this returns without doing anything. For example, removing b
        // from [a, b] updates the store with [a], logs b as removed and deletes b.
        val readingList = readingListStore?.readingList ?: return
        val guidList = readingList.bookGuids?.toMutableList() ?: return
        if (!guidList.contains(guid)) {
            return
        }
        guidList.remove(guid)
        updateReadingList(ReadingList(guidList), readingList)
        bookLibrary.delete(listOf(guid))
    }

    fun removeFromReadingList(guids: List<Guid>) {
        val readingList = readingListStore?.readingList ?: return
        // Unlike the single-guid version, membership is not checked, so every given guid is passed
        // to delete.
        val guidList = readingList.bookGuids.filter { !guids.contains(it) }
        updateReadingList(ReadingList(guidList), readingList)
        bookLibrary.delete(guids)
    }

    fun readingListContainsGuid(guid: Guid): Boolean {
        val readingList = readingListStore?.readingList ?: return false
        return readingList.bookGuids?.contains(guid) ?: false
    }

    fun refreshRemoteReadingList() {
        readingListStore?.refresh()
    }

    fun refreshLocalReadingList() {
        val readingList = readingListStore?.readingList ?: return
        // The fetched list serves only as a guard. Listeners get BookLibraryHolder's library, not
        // the one passed to the constructor.
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            BookLibraryHolder.notifyListenersOnLibraryUpdated(bookLibrary)
        }
    }

    fun onEmptyListPlaceholderButtonClicked() {
        readingListStore?.readingListHost?.onEmptyListPlaceholderButtonClicked()
    }

    fun emptyListPlaceholder(): ReadingListHost.EmptyListPlaceholderStrings? {
        return readingListStore?.readingListHost?.emptyListPlaceholder()
    }

    private fun updateReadingList(readingList: ReadingList, previousList: ReadingList?) {
        readingListStore?.update(readingList, previousList)
        // A null previous list counts as empty, so every guid in the new list is logged as added.
        postEventsOnReadingListUpdate(readingList, previousList ?: ReadingList(emptyList()))
    }

    private fun postEventsOnReadingListUpdate(list: ReadingList, previousList: ReadingList) {
        // For example, previous [a, b] and new [b, c] give added [c] and removed [a].
        val addedGuids = list.bookGuids - previousList.bookGuids
        val removedGuids = previousList.bookGuids - list.bookGuids

        // Logging runs in the provider callback. An empty Optional logs nothing.
        eventLogger.get {
            addedGuids.forEach { guid ->
                it.value?.logEvent("Did add book to reading list", guid)
            }
            removedGuids.forEach { guid ->
                it.value?.logEvent("Did remove book from reading list", guid)
            }
        }
    }

    private fun deleteRemovedBooks(newReadingList: ReadingList?, previousReadingList: ReadingList?) {
        // Both lists must be present. If either is null, nothing is deleted.
        newReadingList ?: return
        previousReadingList ?: return
        val removedGuids = previousReadingList.bookGuids - newReadingList.bookGuids
        bookLibrary.delete(removedGuids)
    }
}
