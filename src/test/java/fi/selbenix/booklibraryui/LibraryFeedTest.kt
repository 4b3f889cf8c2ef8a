package fi.selbenix.booklibraryui

import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryFeedTest {
    @Test
    fun feedBecomesTheLibraryWithItsCategoriesAndIsAskedAgainByItsEtag() {
        Library().use { library ->
            library.start()

            assertEquals(ContentFeedState.State.READY, ContentFeedState.state)
            val entries = library.bookLibrary.allEntries
            assertEquals(9, entries.size)
            assertEquals(listOf("Harbour Talk 1: Boats", "Harbour Talk 2: Nets"), entries.filter { it.remoteBook.extraMetadata?.isPodcast == true }.map { it.remoteBook.title })
            assertEquals(listOf("Sea Songs"), entries.filter { it.remoteBook.hasMusic }.map { it.remoteBook.title })
            val categories = Provider.bookLibraryCategories.get()!!
            awaitMain { categories.booksInCategories.isNotEmpty() }
            assertEquals(listOf("All books", "Fiction", "Audiobooks", "Music"), categories.booksInCategories.keys.toList())
            val fiction = categories.booksInCategories.getValue("Fiction") as BookListCategory
            assertEquals(listOf("Harbour Lights", "Northern Tides", "Winter Road"), fiction.bookList.map { it.remoteBook.title })
            assertEquals(CompositionCategory("_music"), categories.booksInCategories["Music"])

            BookLibraryController.refreshContent()
            awaitMain { library.server.requests().count { it.path == "/content/feed.json" } == 2 }
            assertTrue(library.server.requests().last { it.path == "/content/feed.json" }.headers.containsKey("if-none-match"))
            awaitMain { library.server.requests().count { it.path == "/ratings/summaries" } == 2 }
            assertEquals(ContentFeedState.State.READY, ContentFeedState.state)
            assertEquals(9, library.bookLibrary.allEntries.size)
        }
    }
}
