/*
 * Checks services the library reads from the server. It covers ratings posted by two users and the
 * summaries each of them sees, and the featured composition's "For you" list. It also covers the
 * metadata cache, which revalidates with an ETag and is cleared when a book leaves the feed.
 * Setting library.token switches the acting user, and a temp copy of the data lets the test
 * rewrite feed.json.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.booklibraryui.metadata.BookMetadataProviderHolder
import fi.selbenix.booklibraryui.ratings.Rating
import fi.selbenix.booklibraryui.ratings.RatingsSummary
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModelProvider
import fi.selbenix.common.Guid
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class LibraryServicesTest {
    /**
     * Appends n as a single final digit, so it is meant for 0 to 9. For example, guid(1) ends in
     * 000000000001.
     */
    private fun guid(n: Int) = Guid.newGuid("10000000-0000-4000-8000-00000000000$n")!!

    @Test
    fun ratingsRecommendationsAndMetadataComeFromTheServer() {
        val data = Files.createTempDirectory("data").toFile().also { File("stubs/server/data").copyRecursively(it) }
        Library(dataDir = data).use { library ->
            library.start()
            val ratings = Provider.ratingsProvider.get()!!.value!!
            assertNull(ratings.rating(guid(1)))

            // Each user's rating counts in the summaries; the user's own come back for that user only.
            var posted = 0
            // posted counts successful posts. Both posts must succeed, as the later assert of 2
            // checks.
            ratings.postRating(guid(1), 4).success { posted++ }
            awaitMain { ratings.rating(guid(1))?.summary != null }
            // Expects a summary of 1 rating averaging 4.0, plus the user's own rating of 4.
            assertEquals(Rating(RatingsSummary(1, 4.0), 4), ratings.rating(guid(1)))
            // Requests after this carry user-2's token.
            library.token = "user-2"
            ratings.postRating(guid(4), 2).success { posted++ }
            awaitMain { ratings.rating(guid(4))?.summary != null }
            assertEquals(2, posted)
            assertEquals(Rating(RatingsSummary(1, 2.0), 2), ratings.rating(guid(4)))
            // user-2 sees user-1's rating in the summary, but has no own rating for this book, so
            // that part is null.
            assertEquals(Rating(RatingsSummary(1, 4.0), null), ratings.rating(guid(1)))

            // The featured composition's request: fiction that user-2 has not rated, best rated first.
            val viewModels = CompositionViewModelProvider("featured").viewModel(library.bookLibrary)
            awaitMain { viewModels.value.items.any { it.bookListTitle == "For you" } }
            val forYou = viewModels.value.items.single { it.bookListTitle == "For you" }
            // Expects guid(1) and then guid(2). guid(4) is left out because user-2 rated it.
            assertEquals(listOf(guid(1), guid(2)), forYou.bookList!!.map { it.guid })

            // Metadata is cached with its ETag; the next fetch asks with it and the cache serves a 304.
            val provider = BookMetadataProviderHolder.instance.get()!!
            val cached = mutableListOf<BookMetadata?>()
            val updated = mutableListOf<BookMetadata?>()
            // The first callback receives cached metadata and the second receives fetched
            // metadata. With nothing cached yet, only updated gets a value.
            provider.metadata(guid(1), MediaKind.BOOK, { cached += it }, { updated += it })
            awaitMain { updated.size == 1 }
            assertEquals(listOf("Harbour Lights"), updated.map { it!!.title })
            assertEquals(emptyList<BookMetadata?>(), cached)
            // The ETag is stored next to the cached JSON in cacheDir, named after the guid.
            val etag = File(BookLibraryController.cacheDir, "${guid(1)}.etag").readText()
            provider.metadata(guid(1), MediaKind.BOOK, { cached += it }, { updated += it })
            awaitMain { updated.size == 2 }
            assertEquals(listOf("Harbour Lights"), cached.map { it!!.title })
            // On the second fetch the cache serves the title, and updated gets null because the
            // server answered 304.
            assertNull(updated[1])
            val request = library.server.requests().last { it.path == "/books/metadata/${guid(1)}.json" }
            assertEquals(etag, request.headers["if-none-match"])

            // A paper (an edition, with no editions here) leaves the feed: its cached metadata goes.
            provider.metadata(guid(7), MediaKind.BOOK, { cached += it }, { updated += it })
            awaitMain { updated.size == 3 }
            val feed = File(data, "content/feed.json")
            feed.writeText(feed.readLines().filterNot { it.contains("\"guid\": \"${guid(7)}\"") }.joinToString("\n"))
            BookLibraryController.refreshContent()
            // Waits until the refresh deletes guid(7)'s cached JSON from cacheDir.
            awaitMain { !File(BookLibraryController.cacheDir, "${guid(7)}.json").exists() }
        }
    }
}
