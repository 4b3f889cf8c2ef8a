/*
 * Keeps a local reading list, built from the last known server list plus pending edits, and sends
 * those edits to the server. Init loads the saved server list and computes the first local list,
 * which sets localReadingListLoaded. Refreshes wait on that flag, read the edits from the event
 * store, recompute the local list and send the edits over the network. A successful response
 * becomes the new server list: it is saved to disk, the sent edits are dropped, and the local list
 * is rebuilt. Listeners hear only of computed lists that differ from the current one.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.readinglist.ReadingListDidUpdateListener
import fi.selbenix.booklibraryui.readinglist.ReadingListStore
import fi.selbenix.common.Log
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.subscribeBy

class ReadingListSyncService(
    private val networking: ReadingListSyncNetworking,
    private val serverDiskStore: ReadingListSyncServerDiskStore,
    private val eventStore: ReadingListEventStore,
    override val readingListHost: ReadingListHost
) : ReadingListStore {

    override val readingList: ReadingList?
        get() = localReadingList

    private var localReadingList: ReadingList? = null
    private var serverReadingList: ReadingList? = null
    /**
     * Holds the token of the latest refresh; a token set to true means that refresh was cancelled.
     */
    private var cancelToken: ProviderSingleWrapper<Boolean>? = null
    private val listeners = mutableSetOf<ReadingListDidUpdateListener>()
    /**
     * Set once the first local list is computed; every refresh waits on it.
     */
    private val localReadingListLoaded = ProviderSingleWrapper<Boolean>()

    init {
        // The saved value may be null, which yields an empty local list.
        serverDiskStore.read().subscribe { serverReadingListOptional ->
            serverReadingList = serverReadingListOptional.value
            computeLocalReadingListAndNotify(readingList = serverReadingListOptional.value)
        }
    }

    override fun addListener(listener: ReadingListDidUpdateListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: ReadingListDidUpdateListener) {
        listeners.remove(listener)
    }

    override fun update(readingList: ReadingList, previousReadingList: ReadingList?) {
        // Figure out difference between the new and old reading list.
        val oldReadingList = previousReadingList ?: ReadingList(bookGuids = listOf())
        // Example: old [a, b] and new [b, c] give c as ACTIVE and a as REMOVED.
        val added = (readingList.bookGuids - oldReadingList.bookGuids)
            .map { ReadingListEdit(contentGuid = it, newState = ReadingListEdit.NewState.ACTIVE) }
        val removed = (oldReadingList.bookGuids - readingList.bookGuids)
            .map { ReadingListEdit(contentGuid = it, newState = ReadingListEdit.NewState.REMOVED) }
        val edits = (added + removed).map { IdentifiedReadingListEdit(edit = it) }
        refresh(edits)
    }

    override fun refresh() {
        refresh(edits = null)
    }

    override fun clear() {
        // If we have an ongoing request, let's cancel it
        cancelToken?.set(true)
        serverDiskStore.save(ReadingList(bookGuids = listOf()))
        eventStore.clear()
        localReadingList = null
        serverReadingList = null
    }

    private fun refresh(edits: List<IdentifiedReadingListEdit>?) {
        // Each refresh gets its own token and replaces the previous one, so an older response is
        // ignored.
        val token = ProviderSingleWrapper<Boolean>()
        cancelToken = token
        // Defers the work until the first local list exists, so edits are applied on top of the
        // loaded server list.
        localReadingListLoaded.get {
            performRefresh(edits, token)
        }
    }

    private fun performRefresh(edits: List<IdentifiedReadingListEdit>?, token: ProviderSingleWrapper<Boolean>) {
        this@ReadingListSyncService.eventStore.allEdits(edits).subscribe { identifiedEdits ->
            if (token.get() == null) {
                computeLocalReadingListAndNotify(
                    readingList = serverReadingList,
                    edits = identifiedEdits
                )
                performNetworkingUpdate(identifiedEdits, token)
            }
        }
    }

    private fun performNetworkingUpdate(identifiedEdits: List<IdentifiedReadingListEdit>, token: ProviderSingleWrapper<Boolean>) {
        val single = networking.update(identifiedEdits = identifiedEdits)

        single.subscribeBy(onError = { error ->
            Log.warn("Could not update reading list: $error")
        }, onSuccess = { response ->
            // Only the latest refresh's answer is applied; its request carried the earlier edits.
            if (token !== cancelToken) return@subscribeBy
            cancelToken = null
            if (token.get() == null) {
                Log.debug { "Reading list updated" }
                val newReadingList = response.readingList
                serverReadingList = newReadingList
                serverDiskStore.save(readingList = newReadingList)
                // Removes only the edits that were sent. Edits queued after this request stay
                // pending and are applied on top of the new list.
                eventStore.removeEdits(edits = identifiedEdits)
                computeLocalReadingListAndNotify(readingList = newReadingList)
            } else {
                clear()
            }
        })
    }

    private fun computeLocalReadingListAndNotify(readingList: ReadingList?) {
        // Reads all stored edits, so edits the server has not confirmed stay visible on top of the
        // given list.
        eventStore.allEdits(edits = null).subscribe { identifiedEdits ->
            this@ReadingListSyncService.computeLocalReadingListAndNotify(
                readingList = readingList,
                edits = identifiedEdits
            )
        }
    }

    private fun computeLocalReadingListAndNotify(
        readingList: ReadingList?,
        edits: List<IdentifiedReadingListEdit>?
    ) {
        val guidsFromAddEdits =
            edits?.filter { it.edit.newState == ReadingListEdit.NewState.ACTIVE }?.map { it.edit.contentGuid }
                ?: listOf()
        val guidsFromRemoveEdits =
            edits?.filter { it.edit.newState == ReadingListEdit.NewState.REMOVED }?.map { it.edit.contentGuid }
                ?: listOf()
        // Example: server [b, a], adds [c] and removes [a] give [b, c], sorted by string form. A
        // null server list gives an empty list, even when there are add edits.
        val editedGuids = readingList?.bookGuids
            ?.plus(guidsFromAddEdits)
            ?.minus(guidsFromRemoveEdits.toSet())
            ?.distinct()
            ?.sortedBy { it.toString() }
            ?: listOf()
        val editedReadingList = ReadingList(bookGuids = editedGuids)
        val didChange = editedReadingList != this.localReadingList
        val previousReadingList = this.localReadingList
        this.localReadingList = editedReadingList
        // Marked as loaded even if the list does not change.
        this.localReadingListLoaded.set(true)
        if (didChange) {
            this.notifyListeners(
                readingList = editedReadingList,
                previousReadingList = previousReadingList
            )
        }
    }

    private fun notifyListeners(readingList: ReadingList, previousReadingList: ReadingList?) {
        // Iterates over a copy, so a listener may add or remove listeners during the callback.
        listeners.toSet().forEach { listener ->
            listener.onUpdate(
                readingList,
                oldReadingList = previousReadingList,
                shouldDeleteRemovedBooks = true
            )
        }
    }
}
