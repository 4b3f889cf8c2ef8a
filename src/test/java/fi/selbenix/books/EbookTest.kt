/*
 * Takes one e-book through its life in the library against the stub server: download, opening at a
 * synced position from another device, closing on request, reopening and deletion. Listener and
 * reading-UI callbacks are recorded as short strings in events, and the assertions compare that
 * list. For that reason events is cleared before the reader opens, so that only reader callbacks
 * remain. The synced position provider reads otherDevicePosition each time it is asked, so
 * changing that variable changes what the next opening offers.
 */
package fi.selbenix.books

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StubServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EbookTest {
    private val context = RuntimeEnvironment.getApplication()
    private val guid = Guid.newGuid("e7b2c4d6-1a3f-4c5e-9b8d-2f4a6c8e0b1d")!!
    /**
     * Callbacks append in the order they fire. Page events carry the one-based page number and the
     * page count, as in "page 3/3".
     */
    private val events = mutableListOf<String>()

    private val uiEvents = object : ReaderUiEventListener {
        override fun onPresented(book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) { events += "presented" }
        override fun onTocOpened(book: Book) = Unit
        override fun onTocClosed(book: Book) = Unit
        override fun onDismissed(book: Book) { events += "dismissed" }
        override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) { events += "page $pageNumber/$pageCount" }
        override fun onFontSizeChanged(book: Book, fontSize: Int) = Unit
        override fun onThemeChanged(book: Book, themeIdentifier: String) = Unit
        override fun onLayoutChanged(book: Book, orientation: ReaderUiEventListener.Orientation, pageNumber: Int, pageCount: Int) = Unit
    }

    private val listener = object : Book.Listener {
        override fun onChangedDiskState() = Unit
        override fun onChangedPresentationState() { events += "presentable" }
        override fun onChangedLoadingState() = Unit
        override fun onSucceededLoading() { events += "succeeded" }
        override fun onStoppedLoading() = Unit
        override fun onFailedLoading(exception: Exception) { events += "failed" }
    }

    @Test
    fun downloadsOpensAtTheChosenPositionClosesAndDeletesABook() {
        StubServer(File("stubs/server/data")).use { server ->
            val library = LibraryProvider.initializeLibrary(context, AdManager.create(context, "test", false))
            var loaded = false
            library.addListener(object : Library.Listener {
                override fun onLoadedBooksFromDisk() { loaded = true }
            })
            library.startLoadingBooksFromDisk()
            awaitMain { loaded }
            val book = library.createBook(guid)!!
            book.setListener(listener)
            // Before a download there is no book file, so there is no reader intent.
            assertNull(book.intentForReadingActivity(context))

            // The 4 passed here is what book.version reports once the download succeeds.
            book.startDownload(URL(server.baseUrl + "/books/demo.epub"), 4, "key", "iv")
            awaitMain { "succeeded" in events }
            assertEquals(listOf("presentable", "succeeded"), events)
            assertEquals(Book.DiskState.DOWNLOADED, book.diskState)
            assertEquals(4, book.version)
            // The stored book.epub has the same length as the file the server serves.
            assertEquals(File("stubs/server/data/books/demo.epub").length(), File(context.filesDir, "richie-books/$guid/book.epub").length())

            // Another device has read to the last page; the user jumps there.
            var otherDevicePosition = PositionMarker(2, 0, -1)
            library.setSyncedReadingPositionProvider(object : SyncedReadingPositionProvider {
                override val updatedObservable: Observable<Unit> = Observable.just(Unit)
                override fun latestReadingPositionOnOtherDevice(guid: Guid) = otherDevicePosition
                // With no position on this device, the dialog calls this device's place the
                // beginning, and chapter index 2 is named page 3.
                override fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker? = null
            })
            library.addReadingUiEventListener(uiEvents)
            events.clear()
            val reader = Robolectric.buildActivity(ReaderActivity::class.java, book.intentForReadingActivity(context)).setup()
            awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("You are at the beginning on this device and on page 3 on another device.", shadowOf(dialog).message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            awaitMain { events.size == 2 }
            assertEquals(listOf("presented", "page 3/3"), events)
            var stored: PositionMarker? = null
            library.readingPositionForBook(guid) { stored = it }
            awaitMain { stored != null }
            assertEquals(2L, stored!!.chapterIndex)

            // A close for another guid leaves the reader running, while closeBookIfOpen finishes
            // it.
            BookEventBroadcaster(context).sendCloseBook(Guid.newGuid("another"))
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(reader.get().isFinishing)
            library.closeBookIfOpen()
            awaitMain { reader.get().isFinishing }
            reader.destroy()
            assertEquals("dismissed", events.last())

            // Opened again with the other device at the beginning: cancelling the choice stays.
            otherDevicePosition = PositionMarker(0, 0, -1)
            val reopened = Robolectric.buildActivity(ReaderActivity::class.java, book.intentForReadingActivity(context)).setup()
            // The reopened reader shows a new dialog, told apart from the first by identity.
            awaitMain { ShadowAlertDialog.getLatestAlertDialog() != dialog }
            ShadowAlertDialog.getLatestAlertDialog().cancel()
            // Cancelling keeps the reader at the stored chapter 2, page 3 of 3, rather than the
            // other device's beginning.
            awaitMain { events.last() == "page 3/3" }
            reopened.destroy()

            library.deleteBook(book)
            // The book leaves the list at once, while its directory is removed later and is waited
            // for.
            assertTrue(library.books.isEmpty())
            awaitMain { !File(context.filesDir, "richie-books/$guid").exists() }
        }
    }
}
