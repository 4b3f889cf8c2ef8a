/*
 * Exercises audiobook downloading against a stub server: a full download whose second chapter is
 * served by the local server and played before it finishes, a download that fails on a missing
 * file and then completes without new requests, and the streaming input stream reading a file that
 * is still growing or of unknown length. Each test keeps its library in its own folder, and
 * listenerOf turns the book's callbacks into strings in events that the tests wait on.
 */
package fi.selbenix.audiobooks

import android.support.v4.media.session.PlaybackStateCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.testing.HostMediaPlayer
import fi.selbenix.testing.MediaHost
import fi.selbenix.testing.RealMediaController
import fi.selbenix.testing.awaitMain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.StubServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealMediaController::class, HostMediaPlayer::class])
class AudiobookDownloadTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A new server per test, closed after each one by closeServer.
     */
    private val server = StubServer(File("stubs/server/data"))
    private val data = File("stubs/server/data/audiobooks/demo")
    private val events = mutableListOf<String>()

    @After
    fun closeServer() = server.close()

    /**
     * Each item's length is the real file size, so download progress can be compared against
     * bytes.
     */
    private fun item(name: String, duration: Int) =
        ItemMetadata(URL("${server.baseUrl}/audiobooks/demo/$name"), duration, File(data, name).length(), name, guid = Guid.newGuid("track-$name"))

    /**
     * Waits for the library's disk load before creating the book, and gives the book the recording
     * listener.
     */
    private fun newBook(library: AudiobookLibrary): Audiobook {
        library.startLoadingAudiobooksFromDisk()
        awaitMain { library.hasLoadedAudiobooksFromDisk }
        return library.createAudiobook(Guid.newGuid("2b5c8d9e-1f3a-4b6c-8d7e-9f0a1b2c3d4e")!!)!!.also { it.setListener(listenerOf(it)) }
    }

    @Test
    fun downloadsTheBookAndServesAFileWhileItStillDownloads() {
        val dir = File(context.filesDir, "download")
        val library = AudiobookLibraryProvider.initializeLibrary(context, AdManager.create(context, "test", false), dir)
        val book = newBook(library)
        val items = listOf(item("chapter1.mp3", 3), item("chapter2.mp3", 14))
        // Released once streaming and playback are checked, letting the held executor go on with
        // the finished download.
        val hold = CountDownLatch(1)
        // Once the long chapter has become streamable, the file-system executor is held, so the
        // finished chapter is not yet moved out of the download folder.
        book.setListener(object : Audiobook.Listener by listenerOf(book) {
            override fun onChangedLoadingState() {
                val state = book.loadingState ?: return
                // Past the first chapter's length plus 512 KiB the second chapter is arriving;
                // until countDown, each such change queues a task that blocks the file-system
                // executor on the latch.
                if (hold.count > 0 && state.totalBytesDownloaded > items[0].length + 512 * 1024) {
                    ExecutorPool.fsExecutor.execute { hold.await() }
                }
            }
        })

        // Version 3 with a token, so every request should carry it as a bearer token, as checked
        // at the end.
        book.startDownload(items, 3, "Harbour", "A. Author", URL("${server.baseUrl}/audiobooks/demo/cover.png"), false, "token")
        awaitMain { book.latestToc?.entries?.get(1)?.isStreamable == true }

        val streaming = book.latestToc!!.entries[1]
        // While downloading, the streamable chapter still lives in the download.archive folder.
        assertEquals(File(dir, "richie-audiobooks/${book.guid}/download.archive/chapter2.mp3"), streaming.audioFile)
        // The local URL must give back the whole file, typed as audio/mpeg.
        val served = URL(streaming.audioLocalUrl).openConnection()
        assertEquals("audio/mpeg", served.contentType)
        assertArrayEquals(File(data, "chapter2.mp3").readBytes(), served.getInputStream().use { it.readBytes() })
        assertEquals(Audiobook.PresentationState.PRESENTABLE, book.presentationState)
        assertTrue(book.loadingState != null)

        // The player plays the chapter from the local server, and from its file once downloaded.
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every shadow player created, so the last one shows which data source is
        // playing.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val downloaded = File(dir, "richie-audiobooks/${book.guid}/contents/chapter2.mp3")
        // Registers both data sources the player may use, the local URL and the final file, with
        // 14 seconds each.
        listOf(streaming.audioLocalUrl, downloaded.path).forEach {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(14_000, 0))
        }
        MediaHost.host(Robolectric.buildService(AudiobookPlayerService::class.java).create().get())
        val player = library.audiobookPlayer(book, Position(1, 0, 0.0))
        player.startPlayback()
        awaitMain { player.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals(DataSource.toDataSource(streaming.audioLocalUrl), players.last().dataSource)

        // Releasing the latch lets the download finish; the player then moves to the file in
        // contents and keeps playing.
        hold.countDown()
        awaitMain { "succeeded" in events }
        awaitMain { players.last().dataSource == DataSource.toDataSource(downloaded.path) && players.last().state == ShadowMediaPlayer.State.STARTED }
        awaitMain { book.latestToc!!.entries.all { it.isOnDisk } }
        assertEquals(Audiobook.DiskState.DOWNLOADED, book.diskState)
        assertNull(book.loadingState)
        assertEquals(3, book.version)
        // The archive folder is gone once everything has moved into contents.
        assertFalse(File(dir, "richie-audiobooks/${book.guid}/download.archive").exists())
        assertEquals(listOf("chapter1.mp3", "chapter2.mp3", "cover.png"),
            File(dir, "richie-audiobooks/${book.guid}/contents").list()!!.sorted())
        assertTrue(server.requests().all { it.headers["authorization"] == "Bearer token" })
    }

    @Test
    fun aMissingFileFailsTheDownloadAndContinuingSkipsWhatIsOnDisk() {
        val dir = File(context.filesDir, "failing")
        val library = AudiobookLibraryProvider.initializeLibrary(context, AdManager.create(context, "test", false), dir)
        val book = newBook(library)
        val cover = URL("${server.baseUrl}/audiobooks/demo/cover.png")

        book.startDownload(listOf(item("chapter1.mp3", 3), item("missing.mp3", 3)), 1, "Harbour", "A. Author", cover, false, null)
        awaitMain { "failed" in events && "presentation PRESENTABLE" in events }

        // The first disk event is PARTIALLY_DOWNLOADED, as the first chapter arrived before the
        // missing one failed.
        assertEquals("disk PARTIALLY_DOWNLOADED", events.first())
        assertNull(book.loadingState)
        assertFalse(File(dir, "richie-audiobooks/${book.guid}/download.archive/missing.mp3").exists())

        // Every file already on disk: the download is complete without asking the server again.
        val requests = server.requests().size
        // Asks for only the chapter already on disk, as version 2.
        book.startDownload(listOf(item("chapter1.mp3", 3)), 2, "Harbour", "A. Author", cover, false, null)
        awaitMain { "succeeded" in events }
        assertEquals(requests, server.requests().size)
        assertEquals(Audiobook.DiskState.DOWNLOADED, book.diskState)
    }

    @Test
    fun aChapterThatIsCompletedWhileItIsReadIsReadToItsEndAtOnce() {
        val bytes = File(data, "chapter2.mp3").readBytes()
        // The file starts 1000 bytes short of the length the entry declares.
        val file = File(context.filesDir, "chapter2.mp3").apply { writeBytes(bytes.copyOf(bytes.size - 1000)) }
        // The entry's expected length is the full size, so the stream keeps waiting for the
        // missing bytes.
        val entry = TocEntry(1, "chapter2.mp3", 14, file, "http://localhost/chapter2.mp3", bytes.size.toLong(), null, false, true)
        val read = ByteArrayOutputStream()
        AudiobookFileResponse.fileStreamingInputStream(context, entry).use { stream ->
            // Reads as the local server does, in buffers longer than the part still missing.
            val reader = thread {
                val buffer = ByteArray(16 * 1024)
                while (true) read.write(buffer, 0, stream.read(buffer).takeIf { it >= 0 } ?: break)
            }
            // Gives the reader time to reach the end of what exists and start waiting before the
            // tail is appended.
            Thread.sleep(500)
            file.appendBytes(bytes.copyOfRange(bytes.size - 1000, bytes.size))
            // A bounded join, so a stream that never ends fails the byte comparison instead of
            // hanging.
            reader.join(10_000)
        }
        assertArrayEquals(bytes, read.toByteArray())
    }

    @Test
    fun theLastBytesOfAChapterOfUnknownLengthAreReadAtOnce() {
        val bytes = File(data, "chapter1.mp3").readBytes()
        // A length of -1 marks it unknown; the file is already complete.
        val entry = TocEntry(0, "chapter1.mp3", 3, File(data, "chapter1.mp3"), "http://localhost/chapter1.mp3", -1, null, false, true)
        val read = ByteArrayOutputStream()
        AudiobookFileResponse.fileStreamingInputStream(context, entry).use { stream ->
            val buffer = ByteArray(16 * 1024)
            // Stops on the byte count rather than end of stream, so a stream still waiting for
            // data cannot stall the loop once every byte is read.
            while (read.size() < bytes.size) read.write(buffer, 0, stream.read(buffer).takeIf { it >= 0 } ?: break)
        }
        assertArrayEquals(bytes, read.toByteArray())
    }

    /**
     * Records only disk, presentation and outcome changes; loading progress is ignored.
     */
    private fun listenerOf(book: Audiobook): Audiobook.Listener = object : Audiobook.Listener {
        override fun onChangedDiskState() { events += "disk ${book.diskState}" }
        override fun onChangedPresentationState() { events += "presentation ${book.presentationState}" }
        override fun onChangedLoadingState() = Unit
        override fun onSucceededLoading() { events += "succeeded" }
        override fun onStoppedLoading() { events += "stopped" }
        override fun onFailedLoading(exception: Exception) { events += "failed" }
    }
}
