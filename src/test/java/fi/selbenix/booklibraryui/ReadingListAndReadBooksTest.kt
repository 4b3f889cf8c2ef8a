/*
 * Checks that the reading list and the read-books list of a running library stay in step with the
 * stub server. This includes the case where the server answers two list requests in the reverse of
 * the order they were sent. The server's side is read and edited over HTTP, as another client of
 * the user would do it, while this device's side goes through the reading list controller and the
 * read-books store. The steps share one library and its downloads, so they run in the order
 * written, and each waits for the asynchronous state it checks.
 */
package fi.selbenix.booklibraryui

import android.os.Looper
import fi.selbenix.audiobooks.AudiobookLibraryProvider
import fi.selbenix.audiobooks.AudiobookPlayerService
import fi.selbenix.audiobooks.Position
import fi.selbenix.booklibrary.library.BookLibraryEntry.State
import fi.selbenix.common.Guid
import fi.selbenix.testing.HostMediaPlayer
import fi.selbenix.testing.Library
import fi.selbenix.testing.MediaHost
import fi.selbenix.testing.RealMediaController
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealMediaController::class, HostMediaPlayer::class])
class ReadingListAndReadBooksTest {
    private lateinit var library: Library

    /** The user's list on the server as another client of theirs reads it, or changes it with edits; the last digits of its guids, sorted. */
    private fun serverList(path: String, edits: String? = null): String {
        val connection = URL(library.server.baseUrl + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${library.token}")
        edits?.let {
            connection.doOutput = true
            connection.outputStream.use { out -> out.write("""{"edits": $it, "currentTime": "2030-01-01T00:00:00.000000+0000"}""".toByteArray()) }
        }
        return Regex("\"contentGuid\":\"([^\"]+)\"").findAll(connection.inputStream.use { String(it.readBytes()) })
            .map { it.groupValues[1].takeLast(1) }.sorted().joinToString(",")
    }

    /**
     * Holds the answer to a list POST that lacks guid until one that holds it has been answered, as a slow network may, then
     * gives the app a second for the late answer. act sends two POSTs.
     */
    private fun answerOutOfOrder(guid: Guid, act: () -> Unit) {
        // answered opens once the POST holding guid has been answered. sent counts down the first
        // two POSTs; every later request is answered at once.
        val answered = CountDownLatch(1)
        val sent = CountDownLatch(2)
        library.server.sendListAnswer = { request, send ->
            val holdsGuid = String(request.body).contains(guid.toString())
            if (request.method == "POST" && sent.count > 0) {
                // The waiting POST gives up after 60 seconds if no request holding guid arrives,
                // and is then answered anyway.
                if (!holdsGuid) answered.await(60, TimeUnit.SECONDS)
                send()
                if (holdsGuid) answered.countDown()
                sent.countDown()
            } else {
                send()
            }
        }
        act()
        awaitMain { sent.count == 0L }
        val settled = System.currentTimeMillis() + 1000
        awaitMain { System.currentTimeMillis() > settled }
    }

    @Test
    fun readingListAndReadBooksSyncWithTheServer() {
        Library().use { library ->
            this.library = library
            library.start()
            val controller = Provider.readingListController.get()!!
            awaitMain { controller.hasReadingListStore && Provider.readBooksListStore.isSet }
            val ebook = library.entry("10000000-0000-4000-8000-000000000001")
            val audiobook = library.entry("10000000-0000-4000-8000-000000000003")
            val podcast = library.entry("10000000-0000-4000-8000-000000000005")
            Provider.bookLoadingController.loadEpub(ebook)
            Provider.bookLoadingController.loadAudiobook(audiobook)
            awaitMain { ebook.epubState == State.DOWNLOADED && audiobook.audiobookState == State.DOWNLOADED }

            // Two books added at once: the first request's answer, without the audiobook, comes last and is not applied.
            answerOutOfOrder(audiobook.guid) {
                // The ebook is added first, so its POST is the one lacking the audiobook, and it
                // is answered last.
                controller.addToReadingList(ebook.guid)
                controller.addToReadingList(audiobook.guid)
            }
            assertEquals(listOf(ebook.guid, audiobook.guid), controller.guids)
            // Removing a book from the list deletes its download, as the ebook's removal below
            // shows, so the audiobook's state confirms the stale answer removed nothing.
            assertEquals(State.DOWNLOADED, audiobook.audiobookState)
            awaitMain { serverList("/readinglist") == "1,3" }
            // Another device of the user adds a book; a refresh brings it here.
            serverList("/readinglist", """[{"contentGuid": "${podcast.guid}", "newState": "active", "changedAt": "2030-01-01T00:00:00.000000+0000"}]""")
            // The podcast's guid ends in 5; the refresh is expected to append it after the two
            // books already listed.
            controller.refreshRemoteReadingList()
            awaitMain { controller.guids == listOf(ebook.guid, audiobook.guid, podcast.guid) }

            controller.removeFromReadingList(ebook.guid)
            assertEquals(listOf(audiobook.guid, podcast.guid), controller.guids)
            awaitMain { serverList("/readinglist") == "3,5" }
            // The files are removed asynchronously and are waited for, while epubState is already
            // NOT_CREATED by then.
            awaitMain { !File(library.context.filesDir, "richie-books/${ebook.guid}").exists() }
            assertEquals(State.NOT_CREATED, ebook.epubState)

            // Marked read and unread as the details screen's actions menu does.
            val readBooks = Provider.readBooksListStore.get()!!.value!!
            answerOutOfOrder(podcast.guid) {
                readBooks.setCompleted(ebook.guid, true)
                readBooks.setCompleted(podcast.guid, true)
            }
            assertTrue(readBooks.isCompleted(ebook.guid) && readBooks.isCompleted(podcast.guid))
            awaitMain { serverList("/readbooks") == "1,5" }
            readBooks.setCompleted(ebook.guid, false)
            awaitMain { serverList("/readbooks") == "5" && !readBooks.isCompleted(ebook.guid) }
            readBooks.setCompleted(podcast.guid, false)
            awaitMain { serverList("/readbooks") == "" }

            // A book that the player plays to its end is read.
            listOf("chapter1.mp3" to 3000, "chapter2.mp3" to 14000).forEach { (name, duration) ->
                val file = File(library.context.filesDir, "richie-audiobooks/${audiobook.guid}/contents/$name")
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(duration, 0))
            }
            MediaHost.host(Robolectric.buildService(AudiobookPlayerService::class.java).create().get())
            val audiobooks = AudiobookLibraryProvider.library!!
            // Starting in the second file at 12000 of its 14000 ms leaves about two seconds to
            // play. Each check advances the looper one second until playback reaches the end and
            // the book counts as read.
            audiobooks.audiobookPlayer(audiobooks.audiobook(audiobook.guid)!!, Position(1, 12_000, 0.9)).startPlayback()
            awaitMain {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                readBooks.isCompleted(audiobook.guid)
            }
            awaitMain { serverList("/readbooks") == "3" }

            // Signed out: no book counts as read any more.
            BookLibraryController.resetUserState()
            awaitMain { true }
            assertFalse(readBooks.isCompleted(audiobook.guid))
        }
    }
}
