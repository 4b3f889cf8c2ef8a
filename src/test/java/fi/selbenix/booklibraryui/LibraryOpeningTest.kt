/*
 * Opens books through the loading controller using a host that records the policy it is asked
 * about. A free e-book opens the reader, and an audiobook opened before download first downloads,
 * then opens its player once. A paid e-book already on disk is denied for lack of entitlements.
 * With no network the denial reason is NETWORK_ERROR, the host allows it, and it opens without any
 * access request. Listeners made by opener continue a pending open when a load makes a book
 * presentable or completes; events is cleared before each scenario and awaited by its size.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import fi.selbenix.audiobooks.AudiobookPlayerActivity
import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.books.LibraryProvider
import fi.selbenix.books.ReaderActivity
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LibraryOpeningTest {
    private val events = mutableListOf<String>()

    /** The host: records what it is asked and told, and lets a book open offline, as the app does in its grace period. */
    private val host = object : BookOpening {
        override fun onWillOpenBook(book: Book, currentPolicy: BookOpeningPolicy, callback: (BookOpeningPolicy) -> Unit) {
            // Adds the denial reason only on DENY, and trim drops the trailing space otherwise.
            // For example, this gives "will open Harbour Lights ALLOW" or "will open Northern
            // Tides DENY NO_ENTITLEMENTS".
            events += "will open ${book.title} $currentPolicy ${currentPolicy.denialReason.takeIf { currentPolicy == BookOpeningPolicy.DENY } ?: ""}".trim()
            val offline = currentPolicy.denialReason == BookOpeningPolicy.DenialReason.NETWORK_ERROR
            // Only a DENY whose reason is NETWORK_ERROR is turned into ALLOW. Every other policy
            // is passed back unchanged, so NO_ENTITLEMENTS stays denied.
            callback(if (currentPolicy == BookOpeningPolicy.DENY && offline) BookOpeningPolicy.ALLOW else currentPolicy)
        }

        override fun onDidOpenBook(book: Book, mediaType: BookType) {
            events += "did open ${book.title} $mediaType"
        }
    }

    /** As the detail screen's listener does, a load that makes the book presentable continues a pending open. */
    private fun opener(type: BookType, activity: Activity) = object : BookLibraryEntry.Listener {
        // Both this callback and onLoadCompleted call startOpeningBookIfPending. The audiobook
        // scenario expects a single open even though both fire for the same load.
        override fun onChangedPresentationState(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) =
            Provider.bookLoadingController.startOpeningBookIfPending(bookLibraryEntry, type, activity)
        override fun onLoadCompleted(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) =
            Provider.bookLoadingController.startOpeningBookIfPending(bookLibraryEntry, type, activity)
        override fun onLoadStartFailed(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onLoadWillStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onLoadDidStart(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onDownloadProgress(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onLoadStopped(bookLibraryEntry: BookLibraryEntry, userInfo: Any?) = Unit
        override fun onLoadFailed(bookLibraryEntry: BookLibraryEntry, failureReason: FailureReason, userInfo: Any?) = Unit
    }

    @Test
    fun freeBooksOpenAPaidOneIsRefusedAndOfflineTheHostDecides() {
        Library().use { library ->
            library.start(host)
            val controller = Provider.bookLoadingController
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val free = library.entry("10000000-0000-4000-8000-000000000001")
            val paid = library.entry("10000000-0000-4000-8000-000000000002")
            val audiobook = library.entry("10000000-0000-4000-8000-000000000003")
            listOf(free, paid, audiobook).forEach {
                // Registers one opener per media type, in the order register takes them, each
                // carrying the BookType it will open.
                controller.register(it, opener(BookType.EPUB, activity), opener(BookType.AUDIOBOOK, activity), opener(BookType.EDITION, activity))
            }

            controller.openEpub(free, activity)
            awaitMain { events.size == 2 }
            assertEquals(listOf("will open Harbour Lights ALLOW", "did open Harbour Lights EPUB"), events)
            // nextStartedActivity takes the recorded intent off the queue, so each check uses it
            // up.
            assertEquals(ReaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

            // Opened before it is downloaded: the load's presentation change and its completion both
            // continue the open, and the player opens once.
            events.clear()
            controller.openAudiobook(audiobook, activity)
            // Waits for both events and the DOWNLOADED state, so the completion callback has also
            // run before the checks.
            awaitMain { events.size == 2 && audiobook.audiobookState == BookLibraryEntry.State.DOWNLOADED }
            // Gives the main thread one more pass before asserting, so a second open from the
            // other callback would show up.
            awaitMain { true }
            assertEquals(listOf("will open Lighthouse Stories ALLOW", "did open Lighthouse Stories AUDIOBOOK"), events)
            assertEquals(AudiobookPlayerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            // A null here shows that the player activity was started only once.
            assertNull(shadowOf(activity).nextStartedActivity)

            // The paid book was downloaded on this device earlier, while the user was entitled.
            val epub = LibraryProvider.library!!.createBook(paid.guid)!!
            epub.startDownload(URL(library.server.baseUrl + "/books/demo.epub"), 1, "key2", "iv2")
            // Waits until the book is presentable, so the open below goes straight to the policy
            // decision instead of a load.
            awaitMain { paid.epubPresentationState == BookLibraryEntry.PresentationState.PRESENTABLE }
            events.clear()
            controller.openEpub(paid, activity)
            awaitMain { events.isNotEmpty() }
            assertEquals(listOf("will open Northern Tides DENY NO_ENTITLEMENTS"), events)
            assertNull(shadowOf(activity).nextStartedActivity)
            // Checks that the access request for the paid book carried the user's bearer token.
            assertEquals("Bearer user-1", library.server.requests().last { it.path == "/access/books/${paid.guid}" }.headers["authorization"])

            val connectivity = library.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Clearing the active network makes the device appear offline to the library.
            shadowOf(connectivity).setActiveNetworkInfo(null)
            // Records the request count here, so the last assertion looks only at requests made
            // while offline.
            val asked = library.server.requests().size
            events.clear()
            controller.openEpub(paid, activity)
            awaitMain { events.size == 2 }
            assertEquals(listOf("will open Northern Tides DENY NETWORK_ERROR", "did open Northern Tides EPUB"), events)
            assertEquals(ReaderActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(library.server.requests().drop(asked).none { it.path.startsWith("/access/") })
        }
    }
}
