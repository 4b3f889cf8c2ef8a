/*
 * Builds a reading list of five entries, marks one completed and downloads one e-book. It reads
 * that e-book past its first page and also downloads a podcast episode that is not on the list. It
 * then runs every library filter except PLAYLISTS and checks which entries each one returns. Guids
 * are shortened to their first character plus their last two: 10000000-…-000000000001 becomes
 * "101" and 20000000-…-000000000001 becomes "201".
 */
package fi.selbenix.booklibraryui

import android.view.ViewGroup
import fi.selbenix.booklibrary.library.BookLibraryEntry.State
import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.books.ReaderActivity
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryFilterTest {
    @Test
    fun eachFilterTakesItsBooksFromTheReadingList() {
        Library().use { library ->
            library.start()
            val readingList = Provider.readingListController.get()!!
            // The reading list store, the read-books store and the filter controller are all ready
            // only some time after start, and the filters need all three.
            awaitMain { readingList.hasReadingListStore && Provider.readBooksListStore.isSet && Provider.libraryFilterController.isSet }
            // E-books 1 and 4 (4 also an audiobook), audiobook 3, a podcast episode and an album.
            val guids = listOf("10000000-0000-4000-8000-000000000001", "10000000-0000-4000-8000-000000000003",
                "10000000-0000-4000-8000-000000000004", "10000000-0000-4000-8000-000000000005", "20000000-0000-4000-8000-000000000001")
            // Each add is awaited before the next one, so the list holds all five guids before
            // anything else runs.
            guids.map { library.entry(it).guid }.forEach { guid ->
                readingList.addToReadingList(guid)
                awaitMain { readingList.guids.orEmpty().contains(guid) }
            }
            // guids[2] is the entry shortened to "104". It is expected under COMPLETED and nowhere
            // else among the reading-state filters.
            Provider.readBooksListStore.get()!!.value!!.setCompleted(library.entry(guids[2]).guid, true)
            // Book 1 is downloaded and read to its second page; the downloaded podcast episode isn't on
            // the list, but counts as downloaded.
            val ebook = library.entry(guids[0])
            val episode = library.entry("10000000-0000-4000-8000-000000000006")
            Provider.bookLoadingController.loadEpub(ebook)
            Provider.bookLoadingController.loadAudiobook(episode)
            awaitMain { ebook.epubState == State.DOWNLOADED && episode.audiobookState == State.DOWNLOADED }
            // Opens the reader on the downloaded epub. Clicking the third child of the content
            // root's first view moves it on a page, so a saved position with progress above zero
            // should appear.
            val reader = Robolectric.buildActivity(ReaderActivity::class.java, ebook.epubIntent(library.context)).setup().get()
            (reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(2).performClick()
            var progress = 0.0
            // positions answers through a callback, so each poll asks again and checks the
            // progress that was last delivered.
            awaitMain {
                library.bookLibrary.positions(ebook.guid) { position, _ -> progress = position?.progress ?: 0.0 }
                progress > 0
            }

            var results: Map<Filter, List<String>>? = null
            val filters = Filter.values().filter { it != Filter.PLAYLISTS }
            // The result arrives through subscribe. Each filter's entries are mapped to shortened
            // guids so they can be compared with the expected map below.
            Provider.libraryFilterController.get()!!.apply(filters, library.bookLibrary).subscribe { lists ->
                results = lists.associate { (filter, entries) -> filter to entries.map { it.guid.toString().let { guid -> guid.take(1) + guid.takeLast(2) } } }
            }
            awaitMain { results != null }

            // Each list is turned into a set, so order within a filter is not checked. DOWNLOADED
            // holds "106" even though that episode was never added to the reading list.
            assertEquals(mapOf(
                Filter.ALL to setOf("101", "103", "104", "105", "201"),
                Filter.AUDIOBOOKS to setOf("103", "104", "105"),
                Filter.EPUBS to setOf("101", "104"),
                Filter.COMPLETED to setOf("104"),
                Filter.CURRENTLY_READING to setOf("101"),
                Filter.DOWNLOADED to setOf("101", "106"),
                Filter.MUSIC to setOf("201"),
                Filter.PODCASTS to setOf("105"),
            ), results!!.mapValues { it.value.toSet() })
        }
    }
}
