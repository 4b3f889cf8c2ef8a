/*
 * Persists the last server reading list as JSON in a single file, reading and writing it on a
 * background executor. A read completes on the main executor with an Optional that wraps null when
 * the file cannot be parsed. A save is fire-and-forget.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.common.Helpers
import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

class ReadingListSyncServerDiskStore(
    private val itemsFile: File,
    private val gson: Gson,
    private val backgroundExecutor: Executor,
    private val mainExecutor: Executor,
) {

    fun read(): Single<Optional<ReadingList>> {
        val subject = SingleSubject.create<Optional<ReadingList>>()
        backgroundExecutor.execute {
            val readingListJsonString = Helpers.loadStringFromDisk(itemsFile)
            // Any parse exception becomes null, so a corrupt file reads the same as an absent
            // list.
            val item: ReadingList? = try {
                gson.fromJson(readingListJsonString, ReadingList::class.java)
            } catch (e: Exception) {
                null
            }
            mainExecutor.execute {
                subject.onSuccess(Optional(item))
            }
        }
        return subject
    }

    /**
     * Nothing signals completion or failure, so callers cannot wait for the write.
     */
    fun save(readingList: ReadingList) {
        backgroundExecutor.execute {
            val readingListJsonString = gson.toJson(readingList)
            Helpers.saveStringToDisk(itemsFile, readingListJsonString)
        }
    }
}
