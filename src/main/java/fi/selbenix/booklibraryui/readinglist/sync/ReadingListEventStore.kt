/*
 * Keeps reading list edits in memory and mirrors them to a JSON file. The constructor starts a
 * load on the background executor, hands the result to the main executor, and then sets
 * cachedEventsLoaded. Each public operation is passed through cachedEventsLoaded.get. Any change
 * replaces the in-memory list and rewrites the whole file on the background executor.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

/**
 * Storage for [ReadingListEdit]s.
 */
class ReadingListEventStore(
    private val eventsFile: File,
    gson: Gson,
    private val backgroundExecutor: Executor,
    private val mainExecutor: Executor,
) {
    /**
     * A private copy of the given Gson, so adding the date adapter leaves the caller's instance
     * unchanged.
     */
    private val gson: Gson = gson.newBuilder().apply {
        registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
    }.create()
    private val cachedEventsLoaded: ProviderSingleWrapper<Boolean> = ProviderSingleWrapper()
    private var events: List<IdentifiedReadingListEdit> = listOf()

    private fun read(): Single<List<IdentifiedReadingListEdit>> {
        return SingleSubject.create<List<IdentifiedReadingListEdit>>().apply {
            backgroundExecutor.execute {
                val eventsString: String? = Helpers.loadStringFromDisk(eventsFile)
                val edits: IdentifiedReadingListEdits? = try {
                    // A parse failure or a null string is treated as having no stored edits.
                    gson.fromJson(eventsString, IdentifiedReadingListEdits::class.java)
                } catch (exception: Exception) {
                    null
                }
                mainExecutor.execute {
                    onSuccess(edits?.edits ?: listOf())
                }
            }
        }
    }

    init {
        read().subscribe { edits ->
            events = edits
            cachedEventsLoaded.set(true)
        }
    }

    /**
     * @return All current edits, including to-be-saved ones. This also saves the passed in
     * edits, keeping only the latest edit for each content.
     */
    fun allEdits(edits: List<IdentifiedReadingListEdit>?): Single<List<IdentifiedReadingListEdit>> {
        return SingleSubject.create<List<IdentifiedReadingListEdit>>().apply {
            cachedEventsLoaded.get {
                // For the same content, the edit added last wins, because reversing before
                // distinctBy keeps the newest one. For example, events [A1] plus edits [A2, B1]
                // gives [B1, A2], which replaces events and is saved.
                val allEventsToSave = if (edits != null) {
                    events
                        .plus(edits)
                        .reversed()
                        .distinctBy { it.edit.contentGuid }
                        .also { events = it }
                        .also(::save)
                } else {
                    // With null edits nothing is saved, and the current list is returned
                    // unchanged.
                    events
                }
                onSuccess(allEventsToSave)
            }
        }
    }

    fun removeEdits(edits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get {
            // minus compares whole data-class values, identifier included, so only exactly equal
            // entries are removed.
            val updatedEdits = events.minus(edits)
            save(updatedEdits)
            events = updatedEdits
        }
    }

    fun clear() {
        cachedEventsLoaded.get {
            val updatedEdits = listOf<IdentifiedReadingListEdit>()
            save(updatedEdits)
            events = updatedEdits
        }
    }

    /**
     * Serializes the given list on the background executor and overwrites the file with it.
     */
    private fun save(edits: List<IdentifiedReadingListEdit>) {
        cachedEventsLoaded.get {
            backgroundExecutor.execute {
                val eventsString: String = gson.toJson(IdentifiedReadingListEdits(edits))
                Helpers.saveStringToDisk(eventsFile, eventsString)
            }
        }
    }
}
