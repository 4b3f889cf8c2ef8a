/*
 * Builds, for each requested filter, the list of library entries that belong to it. apply keeps
 * only the library entries whose guids are on the reading list, orders them once, and passes that
 * shared list to applyFilter for every filter. Each filter reports through its own SingleSubject,
 * and the results are zipped back and paired with their filters in input order. Most filters
 * finish at once, while the currently-reading filter finishes only when the library's positions
 * callback runs.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.audiobooks.Position
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.BookProgress
import fi.selbenix.booklibraryui.LastAccessedStore
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.Function
import fi.selbenix.rxjava.subjects.SingleSubject

/*
 * Loops readingListController,
 * calculates books by categories
 */
class LibraryFilterController(
    private val readingListController: ReadingListController,
    private val lastAccessedStore: LastAccessedStore,
    private val readBooksListStore: ReadBooksListStore?,
    private val shouldGiveAllDownloadedBooks: Boolean,
) {
    fun apply(filters: List<Filter>, bookLibrary: BookLibrary): Single<List<Pair<Filter, List<BookLibraryEntry>>>> {
        val subject = SingleSubject.create<List<Pair<Filter, List<BookLibraryEntry>>>>()

        // A null guid list counts as an empty reading list, so every filter that draws on the
        // reading list yields nothing.
        val readingList = readingListController.guids ?: listOf()
        // Kotlin's sorts are stable, so the later sort by last access date wins and title only
        // breaks ties. For example, two books last opened at the same time end up in alphabetical
        // order, after any book opened more recently.
        val readingListEntries = bookLibrary.allEntries
            .filter { readingList.contains(it.guid) }
            .sortedBy { it.remoteBook.title }
            .sortedByDescending { lastAccessedStore.lastAccessDate(it.guid) }

        // Builds one Single per filter, in the same order as filters, so index i of the zipped
        // result belongs to filters[i].
        val filtered = filters.map {
            applyFilter(it, readingListEntries, bookLibrary)
        }

        Single.zip(filtered, Function {
            // Pairs each zipped result with the filter at the same index, which gives callers back
            // their own filter order.
            subject.onSuccess((it.indices).map { index -> Pair(filters[index], it[index] as List<BookLibraryEntry>) })
            Unit
        }).subscribe()

        // The returned subject emits only after every per-filter Single has succeeded and the zip
        // function has run.
        return subject
    }

    private fun applyFilter(filter: Filter, readingListEntries: List<BookLibraryEntry>, bookLibrary: BookLibrary): Single<List<BookLibraryEntry>> {
        val subject = SingleSubject.create<List<BookLibraryEntry>>()
        when (filter) {
            Filter.ALL -> subject.onSuccess(readingListEntries)

            Filter.AUDIOBOOKS -> {
                val filteredEntries = readingListEntries.filter {
                    it.remoteBook.hasAudiobook
                }
                subject.onSuccess(filteredEntries)
            }

            Filter.EPUBS -> {
                val filteredEntries = readingListEntries.filter {
                    it.remoteBook.hasEpub
                }
                subject.onSuccess(filteredEntries)
            }

            Filter.COMPLETED -> {
                val filteredEntries = readingListEntries.filter {
                    // With no store, no entry counts as completed, so this filter gives an empty
                    // list.
                    readBooksListStore?.isCompleted(it.guid) == true
                }
                subject.onSuccess(filteredEntries)
            }

            Filter.CURRENTLY_READING -> {
                currentlyReadingBooks(bookLibrary, readingListEntries, subject)
            }

            Filter.DOWNLOADED -> {
                // The flag decides whether downloads are taken from every entry on disk or only
                // from reading-list entries.
                val filteredEntries = if (shouldGiveAllDownloadedBooks) {
                    bookLibrary.entriesOnDisk.filter {
                        it.isAnythingFullyDownloaded()
                    }
                } else {
                    // we count only the ebooks that are in the reading list
                    readingListEntries.filter {
                        it.isAnythingFullyDownloaded()
                    }
                }
                subject.onSuccess(filteredEntries)
            }

            Filter.MUSIC -> {
                val filteredEntries = readingListEntries.filter {
                    it.remoteBook.hasMusic
                }
                subject.onSuccess(filteredEntries)
            }

            Filter.PODCASTS -> {
                val filteredEntries = readingListEntries.filter {
                    // Entries with no extra metadata are left out.
                    it.remoteBook.extraMetadata?.isPodcast == true
                }
                subject.onSuccess(filteredEntries)
            }

            Filter.PLAYLISTS -> {
                TODO("Playlists not supported yet")
            }
        }
        return subject
    }

    private fun currentlyReadingBooks(
        bookLibrary: BookLibrary,
        readingListEntries: List<BookLibraryEntry>,
        subject: SingleSubject<List<BookLibraryEntry>>,
    ) {
        // Without the store, completion can't be checked, so the filter gives an empty list
        // instead of fetching positions.
        if (readBooksListStore == null) {
            subject.onSuccess(listOf())
            return
        }

        val guids = readingListEntries.map { it.guid }
        bookLibrary.positions(guids) { epubPositions: Map<Guid, PositionMarker>, audiobookPositions: Map<Guid, Position> ->
            val filteredEntries = readingListEntries.filter {
                val completed = readBooksListStore.isCompleted(it.guid)
                // A book with no saved epub or audiobook position passes null for that part.
                val combinedProgress = BookProgress.combinedProgress(epubPositions[it.guid], audiobookPositions[it.guid], completed)
                BookProgress.isCurrentlyReading(combinedProgress)
            }
            // Completes the subject from inside the callback, so this filter's result, and the zip
            // in apply, wait for the library to deliver positions.
            subject.onSuccess(filteredEntries)
        }
    }
}
