/*
 * Loads the content feed from a writable copy of the server data and checks the resulting entries,
 * media flags and categories. It then refreshes and expects the feed to be requested again with
 * If-None-Match and the ratings summaries to be fetched again. Last, it downloads a paper's
 * edition, deletes that paper's line from the copied feed and refreshes. The entry and its
 * downloaded edition are then expected to disappear.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryFeedTest {
    @Test
    fun feedBecomesTheLibraryWithItsCategoriesAndIsAskedAgainByItsEtag() {
        // Works on a temp copy so that rewriting feed.json at the end leaves the shared data
        // folder as it was.
        val data = Files.createTempDirectory("data").toFile().also { File("stubs/server/data").copyRecursively(it) }
        Library(dataDir = data).use { library ->
            library.start(withEditions = true)

            assertEquals(ContentFeedState.State.READY, ContentFeedState.state)
            val entries = library.bookLibrary.allEntries
            assertEquals(9, entries.size)
            assertEquals(listOf("Harbour Talk 1: Boats", "Harbour Talk 2: Nets"), entries.filter { it.remoteBook.extraMetadata?.isPodcast == true }.map { it.remoteBook.title })
            assertEquals(listOf("Sea Songs"), entries.filter { it.remoteBook.hasMusic }.map { it.remoteBook.title })
            val categories = Provider.bookLibraryCategories.get()!!
            // Categories fill in after the feed is ready, so the test waits before reading their
            // keys. The next line also checks the keys' order.
            awaitMain { categories.booksInCategories.isNotEmpty() }
            assertEquals(listOf("All books", "Fiction", "Audiobooks", "Music"), categories.booksInCategories.keys.toList())
            val fiction = categories.booksInCategories.getValue("Fiction") as BookListCategory
            assertEquals(listOf("Harbour Lights", "Northern Tides", "Winter Road"), fiction.bookList.map { it.remoteBook.title })
            assertEquals(CompositionCategory("_music"), categories.booksInCategories["Music"])

            BookLibraryController.refreshContent()
            // A count of 2 means the first fetch plus the one made by the refresh.
            awaitMain { library.server.requests().count { it.path == "/content/feed.json" } == 2 }
            assertTrue(library.server.requests().last { it.path == "/content/feed.json" }.headers.containsKey("if-none-match"))
            awaitMain { library.server.requests().count { it.path == "/ratings/summaries" } == 2 }
            assertEquals(ContentFeedState.State.READY, ContentFeedState.state)
            assertEquals(9, library.bookLibrary.allEntries.size)

            // A paper whose edition is downloaded leaves the feed: the edition leaves the disk.
            val paper = library.entry("10000000-0000-4000-8000-000000000007")
            val edition = paper.remoteBook.edition!!.uuid
            val downloaded = library.editions!!.downloadedEditionsProvider
            Provider.bookLoadingController.loadEdition(paper)
            awaitMain { edition in downloaded.downloadedEditions() }
            val feed = File(data, "content/feed.json")
            // Drops only the line holding this paper's guid field. The refresh then yields 8
            // entries, one fewer than the 9 above.
            feed.writeText(feed.readLines().filterNot { it.contains("\"guid\": \"${paper.guid}\"") }.joinToString("\n"))
            BookLibraryController.refreshContent()
            awaitMain { library.bookLibrary.allEntries.size == 8 }
            // Awaited on its own, because deleting the edition need not finish at the same moment
            // the entry list changes.
            awaitMain { edition !in downloaded.downloadedEditions() }
        }
    }
}
