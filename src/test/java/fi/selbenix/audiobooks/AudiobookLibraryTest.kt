/*
 * Checks that the audiobook library, loaded from its files directory, keeps only book folders that
 * have metadata, moves each book's stored playing position into one shared positions file, and
 * resumes a download that stopped part way. writeBook lays out a book folder the way the library
 * reads it: copied contents and a metadata store listing two chapters at URLs on the stub server.
 * The test loads the library and waits on its listener. It then checks the books found, the files
 * left, the stored positions, and a resumed download whose request the stub server records.
 */
package fi.selbenix.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.files.AtomicFileDataStore
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AudiobookLibraryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val books = File(context.filesDir, "richie-audiobooks")
    private val data = File("stubs/server/data/audiobooks/demo")

    /**
     * Builds a folder named by the guid, with a contents folder holding copies of the named stub
     * files. The metadata always lists both chapters, 180 and 600 seconds long, with sizes taken
     * from the stub files, so a chapter left out of contents is missing on disk.
     */
    private fun writeBook(guid: Guid, base: String, contents: List<String>): File {
        val dir = File(books, guid.toString())
        File(dir, "contents").mkdirs()
        contents.forEach { File(data, it).copyTo(File(dir, "contents/$it")) }
        val items = listOf("chapter1.mp3" to 180, "chapter2.mp3" to 600).map { (name, seconds) ->
            ItemMetadata(URL(base + name), seconds, File(data, name).length(), name)
        }
        // The version 2 written here is what the loaded book reports as its version.
        Metadata(guid, AtomicFileDataStore(File(dir, "metadata")), 2, items.toMutableList(), "Harbour", "A. Author",
            URL(base + "cover.png"), false).save()
        return dir
    }

    @Test
    fun loadsTheBooksOnDiskWithTheirPositionsAndFinishesAnUnfinishedDownload() {
        StubServer(File("stubs/server/data")).use { server ->
            val base = server.baseUrl + "/audiobooks/demo/"
            val downloaded = Guid.newGuid("0c6f4a2e-7d1b-4e9a-b3c5-8f2d6a1e4b7c")!!
            val unfinished = Guid.newGuid("9a3e5c7b-2f4d-4b6a-8e1c-5d7f9b3a1c2e")!!
            val downloadedDir = writeBook(downloaded, base, listOf("chapter1.mp3", "chapter2.mp3", "cover.png"))
            // A position stored in the book's own folder: after loading, the file is gone, yet
            // playingPositionsForAudiobook still returns these values, so loading has to carry
            // them over.
            File(downloadedDir, "playing-position.json").writeText("""{"fileIndex":1,"positionInFile":15000,"progress":0.5}""")
            val unfinishedDir = writeBook(unfinished, base, listOf("chapter1.mp3", "cover.png"))
            File(unfinishedDir, "download.archive").mkdirs()
            // The partial download holds the second chapter's first 100 000 bytes, so resuming
            // must ask the server only for the bytes from 100000 on.
            File(unfinishedDir, "download.archive/chapter2.mp3").writeBytes(File(data, "chapter2.mp3").readBytes().copyOf(100_000))
            // A folder without metadata and a plain file are not books: loading leaves neither
            // among the audiobooks and removes both from the directory.
            File(books, "no-metadata").mkdirs()
            File(books, "no-metadata/partial.mp3").writeText("x")
            File(books, "stray").writeText("x")

            val library = AudiobookLibraryProvider.initializeLibrary(context, AdManager.create(context, "test", false))
            var loaded = false
            library.addListener { loaded = true }
            library.startLoadingAudiobooksFromDisk()
            // Waits until the library's listener has been called, which marks the end of loading.
            awaitMain { loaded }

            assertEquals(setOf(downloaded, unfinished), library.audiobooks.map { it.guid }.toSet())
            // Only the two book folders and the shared positions file remain, compared in sorted
            // order.
            assertEquals(listOf("richie-audiobooks/$downloaded", "richie-audiobooks/$unfinished", "richie-audiobooks/playing-positions.json"),
                books.list()!!.sorted().map { "richie-audiobooks/$it" })
            assertFalse(File(downloadedDir, "playing-position.json").exists())

            val book = library.audiobook(downloaded)!!
            assertEquals(Audiobook.DiskState.DOWNLOADED, book.diskState)
            assertEquals(Audiobook.PresentationState.PRESENTABLE, book.presentationState)
            assertEquals(2, book.version)
            var positions: Map<Guid, Position>? = null
            library.playingPositionsForAudiobook(listOf(downloaded, unfinished)) { positions = it }
            awaitMain { positions != null }
            // Only the downloaded book had a stored position, so the unfinished one is absent from
            // the map rather than given a default.
            assertEquals(mapOf(downloaded to Position(1, 15_000, 0.5)), positions)

            val partial = library.audiobook(unfinished)!!
            assertEquals(Audiobook.DiskState.PARTIALLY_DOWNLOADED, partial.diskState)
            // Positions are milliseconds within a chapter. Chapter 0 is on disk, so 60 000 plays.
            // Chapter 1 is not, so only the table of contents is available, at a book position of
            // 180 s of chapter 0 plus 10 s, which is 190 000. A third chapter does not exist.
            assertEquals(PositionPlaybackAvailable(60_000), partial.playbackInfoAtPosition(Position(0, 60_000, 0.1)))
            assertEquals(PositionPlaybackOnlyTocAvailable(190_000), partial.playbackInfoAtPosition(Position(1, 10_000, 0.3)))
            assertEquals(PositionPlaybackNotAvailable, partial.playbackInfoAtPosition(Position(2, 0, 0.0)))

            var succeeded = false
            partial.setListener(object : Audiobook.Listener {
                override fun onChangedDiskState() = Unit
                override fun onChangedPresentationState() = Unit
                override fun onChangedLoadingState() = Unit
                override fun onSucceededLoading() { succeeded = true }
                override fun onStoppedLoading() = Unit
                override fun onFailedLoading(exception: Exception) = Unit
            })
            // Success arrives through onSucceededLoading; the archived bytes and the rest fetched
            // from the server must together make the whole chapter.
            partial.continueDownload(null)
            awaitMain { succeeded }
            // The server saw exactly one request, a range request for the missing bytes.
            assertEquals(listOf("bytes=100000-"), server.requests().map { it.headers["range"] })
            assertArrayEquals(File(data, "chapter2.mp3").readBytes(), File(unfinishedDir, "contents/chapter2.mp3").readBytes())
            assertEquals(Audiobook.DiskState.DOWNLOADED, partial.diskState)
        }
    }
}
