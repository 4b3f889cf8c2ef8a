/*
 * Keeps the read-books list as a server copy plus pending local edits, and emits didChange when
 * the merged list changes. At construction the disk copy of the server list is read and merged
 * with stored edits. setCompleted turns the completion map into ACTIVE and REMOVED edits, and each
 * refresh merges all stored edits, shows the result, then sends them to the server. Only the
 * latest refresh's response replaces the server copy, is saved to disk and removes the sent edits.
 */
package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.readinglist.sync.IdentifiedReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEdit
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class ReadBooksListStore(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore
) {

    /**
     * Last list known from the server or disk, without local edits applied.
     */
    private var serverReadBooksList: ReadingList? = null
    /**
     * Server list with pending edits merged in; this is what readers see.
     */
    private var localReadBooksList: ReadingList? = null
    private val didChangeSubject = PublishSubject.create<Unit>()
    /**
     * Rebuilt from the merged list on every merge, so it holds true for every listed book and only
     * setCompleted can put a false entry in.
     */
    private var completedBooks: MutableMap<Guid, Boolean> = mutableMapOf()
    /**
     * Set after the first merge; refresh defers its work until then.
     */
    private val localBookCompletionsLoaded = ProviderSingleWrapper<Boolean>()


    /**
     * Token of the most recent refresh; clear() sets it to cancel that refresh.
     */
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null

    init {
        val observable = serverDiskStore.read()
        observable.subscribe { optional ->
            serverReadBooksList = optional.value
            computeLocalReadBooksListAndNotify(serverReadBooksList)
        }
    }

    val didChange: Observable<Unit>
        get() = didChangeSubject

    fun isCompleted(guid: Guid): Boolean {
        return completedBooks[guid] ?: false
    }

    fun setCompleted(guid: Guid, isCompleted: Boolean) {
        // Diffs the completion map against the previous merged list. With list {A,B},
        // setCompleted(B,false) yields one REMOVED edit for B, while setCompleted(C,true) yields
        // one ACTIVE edit for C. A null list counts as empty.
        val booksInPreviousState = localReadBooksList?.bookGuids?.toList() ?: emptyList()
        completedBooks[guid] = isCompleted
        val booksInActiveState = completedBooks.filter { it.value }.keys.toList()
        val newlyActiveBooks = booksInActiveState.minus(booksInPreviousState)
        val activeBookEvents = newlyActiveBooks.map { ReadingListEdit(it, ReadingListEdit.NewState.ACTIVE) }
        val newlyRemovedBooks = booksInPreviousState.minus(booksInActiveState)
        val removedBookEvents = newlyRemovedBooks.map { ReadingListEdit(it, ReadingListEdit.NewState.REMOVED) }
        val edits = (activeBookEvents + removedBookEvents).map { IdentifiedReadingListEdit(it) }
        refresh(edits)
    }


    fun refresh() {
        refresh(null)
    }

    fun clear() {
        cancelToken?.set(true)
        serverDiskStore.save(ReadingList(emptyList()))
        eventStore.clear()
        localReadBooksList = null
        serverReadBooksList = null
        completedBooks = mutableMapOf()
    }

    private fun refresh(expectedState: List<IdentifiedReadingListEdit>?) {
        // A fresh token per refresh replaces the older one, so responses to earlier refreshes are
        // ignored.
        val cancelToken = ProviderSingleWrapper<Boolean>()
        this.cancelToken = cancelToken
        localBookCompletionsLoaded.get { performRefresh(expectedState, cancelToken) }
    }

    private fun performRefresh(expectedState: List<IdentifiedReadingListEdit>?, cancelToken: ProviderSingleWrapper<Boolean>) {
        eventStore.allEdits(expectedState).subscribe { edits ->
            if (cancelToken.get() == null) {
                computeLocalReadBooksListAndNotify(serverReadBooksList, edits)
                performNetworkingUpdate(edits, cancelToken)
            }
        }
    }

    private fun performNetworkingUpdate(identifiedEdits: List<IdentifiedReadingListEdit>, cancelToken: ProviderSingleWrapper<Boolean>) {
        val observable = networking.update(identifiedEdits)
        observable.subscribeBy(
            {
                Log.warn("Could not update reading list: $it")
            },
            { response ->
                // Only the latest refresh's answer is applied; its request carried the earlier edits.
                if (cancelToken !== this.cancelToken) return@subscribeBy
                this.cancelToken = null

                // If clear() ran while the request was in flight, the response is dropped and
                // clear() runs again, keeping the stored state empty.
                if (cancelToken.get() == null) {
                    Log.debug { "Reading list updated" }
                    val readingList = response.readingList
                    serverReadBooksList = readingList
                    serverDiskStore.save(readingList)
                    // Only the sent edits are removed; edits stored since then stay and are
                    // applied at the next merge.
                    eventStore.removeEdits(identifiedEdits)
                    computeLocalReadBooksListAndNotify(readingList)
                } else {
                    clear()
                }
            }
        )
    }

    /**
     * Loads every stored edit before merging.
     */
    private fun computeLocalReadBooksListAndNotify(readingList: ReadingList?) {
        eventStore.allEdits(null).subscribe { edits -> computeLocalReadBooksListAndNotify(readingList, edits) }
    }


    private fun computeLocalReadBooksListAndNotify(readingList: ReadingList?, edits: List<IdentifiedReadingListEdit>?) {
        val activeBookGuids = edits?.filter { it.edit.newState == ReadingListEdit.NewState.ACTIVE }?.map { it.edit.contentGuid }
            ?: emptyList()
        val removedBookGuids = edits?.filter { it.edit.newState == ReadingListEdit.NewState.REMOVED }?.map { it.edit.contentGuid }
            ?: emptyList()
        // Server {A,B} with edits ACTIVE C and REMOVED A gives {B,C}, sorted by string form. A
        // guid that is both ACTIVE and REMOVED ends up removed. A null server list gives an empty
        // list and ignores the edits.
        val booksInList = readingList?.bookGuids?.let {
            (it + activeBookGuids - removedBookGuids)
                .distinct()
                .sortedBy { guid -> guid.toString() }
        } ?: emptyList()
        val newReadingList = ReadingList(booksInList)
        // Notifies only when the result differs from the previous merged list.
        val needsNotify = newReadingList != localReadBooksList
        localReadBooksList = newReadingList
        // Replaces the map, dropping any false entries set by setCompleted.
        completedBooks = localReadBooksList!!.bookGuids.associateWith { true }.toMutableMap()
        // Releases refreshes waiting on the first merge.
        localBookCompletionsLoaded.set(true)
        if (needsNotify) {
            didChangeSubject.onNext(Unit)
        }
    }

}
