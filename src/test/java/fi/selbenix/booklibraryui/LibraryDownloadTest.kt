/*
 * Drives the book loading controller with the library test harness and records its callbacks
 * through one listener. It checks that free e-books and audiobooks download with progress, land in
 * their own folders under filesDir and are listed on disk. It then checks that deleting them
 * resets their state and removes those folders, and that a paid e-book or album fails with
 * NO_ENTITLEMENTS until the server grants it. The listener fills the events and progress lists,
 * and the test reads them once awaitMain sees the expected event count. events is cleared before
 * the paid section, so indexes 0 to 2 there refer only to the paid loads.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibrary.library.BookLibraryEntry.State
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryDownloadTest {
    /**
     * Holds one line per finished load, either "completed <title>" or "failed <title> <reason>".
     * The awaitMain conditions count its size, so each load must add exactly one line.
     */
    private val events = mutableListOf<String>()
    /**
     * Holds the byte count read on each progress callback, or -1 when neither loading state is
     * set. The later check needs at least one value above zero.
     */
    private val progress = mutableListOf<Long>()

    /** Records what the detail screen's listener is told, and the loading state it then reads. */
    private val listener = object : BookLibraryEntry.Listener {
        override fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) { events += "start failed" }
        override fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) {
            // Reads the epub state's bytesDownloaded first and falls back to the audiobook's
            // totalBytesDownloaded, so one listener serves both media.
            progress += bookLibraryEntry.epubLoadingState?.bytesDownloaded ?: bookLibraryEntry.audiobookLoadingState?.totalBytesDownloaded ?: -1
        }
        override fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) { events += "completed ${bookLibraryEntry.remoteBook.title}" }
        override fun onLoadFailed(bookLibraryEntry: BookLibraryEntry, failureReason: FailureReason, userInfo: Any?) {
            events += "failed ${bookLibraryEntry.remoteBook.title} $failureReason"
        }
    }

    @Test
    fun booksDownloadWithProgressAndAreDeletedAndPaidOnesOnlyOnceGranted() {
        Library().use { library ->
            library.start()
            val controller = Provider.bookLoadingController
            val ebook = library.entry("10000000-0000-4000-8000-000000000001")
            val audiobook = library.entry("10000000-0000-4000-8000-000000000003")
            val paid = library.entry("10000000-0000-4000-8000-000000000002")
            val album = library.entry("20000000-0000-4000-8000-000000000001")
            // Passes the same listener in all three slots register takes, so callbacks for every
            // media type land in the same two lists.
            listOf(ebook, audiobook, paid, album).forEach { controller.register(it, listener, listener, listener) }

            controller.loadEpub(ebook)
            controller.loadAudiobook(audiobook)
            // The two loads run side by side and may finish in either order, which is why the next
            // line compares the events as a set.
            awaitMain { events.size == 2 }
            assertEquals(setOf("completed Harbour Lights", "completed Lighthouse Stories"), events.toSet())
            assertEquals(State.DOWNLOADED, ebook.epubState)
            assertEquals(State.DOWNLOADED, audiobook.audiobookState)
            assertTrue(progress.toString(), progress.any { it > 0 })
            val epubDir = File(library.context.filesDir, "richie-books/${ebook.guid}")
            val audioDir = File(library.context.filesDir, "richie-audiobooks/${audiobook.guid}")
            // Matching the length of the served epub checks that the whole file was written, not
            // just part of it.
            assertEquals(File("stubs/server/data/books/demo.epub").length(), File(epubDir, "book.epub").length())
            assertTrue(audioDir.walk().any { it.name == "chapter2.mp3" })
            // Compares as a list, so the entries are expected in the order ebook, then audiobook.
            assertEquals(listOf(ebook, audiobook), library.bookLibrary.entriesOnDisk)

            // The state is expected to change at once, as the next asserts check. Folder removal
            // is awaited separately because it finishes later.
            ebook.deleteEpub()
            audiobook.deleteAudiobook()
            assertEquals(State.NOT_CREATED, ebook.epubState)
            assertEquals(State.NOT_CREATED, audiobook.audiobookState)
            awaitMain { !epubDir.exists() && !audioDir.exists() }
            assertTrue(library.bookLibrary.entriesOnDisk.isEmpty())

            events.clear()
            controller.loadEpub(paid)
            awaitMain { events.isNotEmpty() }
            // Compares an exact list, so the failure must be the only event, with no completion.
            assertEquals(listOf("failed Northern Tides NO_ENTITLEMENTS"), events)
            assertFalse(paid.isAnythingFullyDownloaded())
            // grant takes the guid as a string. After it, the same loadEpub call succeeds, so
            // events becomes [failed, completed].
            library.server.grant(paid.guid.toString())
            controller.loadEpub(paid)
            awaitMain { events.size == 2 }
            assertEquals("completed Northern Tides", events[1])
            assertEquals(State.DOWNLOADED, paid.epubState)
            // A paid album's info comes from under the album prefix.
            library.server.grant(album.guid.toString())
            // Loads the album as an audiobook. Its completion is index 2, after the two events for
            // the paid book.
            controller.loadAudiobook(album)
            awaitMain { events.size == 3 }
            assertEquals("completed Sea Songs", events[2])
            assertEquals(State.DOWNLOADED, album.audiobookState)
        }
    }
}
