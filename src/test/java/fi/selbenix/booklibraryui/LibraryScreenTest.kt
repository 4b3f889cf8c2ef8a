/*
 * Drives the library UI through the Screens helper, using a host whose reading list the library
 * rewrites. It covers the empty-list placeholder and its button, filtering the list, the filter
 * picker when four filters are configured, and removing selected books in edit mode after a
 * confirmation. Removal is tried once under a filter and once with a single filter. Each new
 * Screens is built only after onDestroyView on the previous activity.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.Filter
import fi.selbenix.booklibraryui.model.ReadingList
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Guid
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class LibraryScreenTest {
    private val harbourLights = Guid.newGuid("10000000-0000-4000-8000-000000000001")!!
    private val lighthouseStories = Guid.newGuid("10000000-0000-4000-8000-000000000003")!!
    private val winterRoad = Guid.newGuid("10000000-0000-4000-8000-000000000004")!!

    /** The integrator's reading list, with an empty-list placeholder whose button it counts. */
    private val host = object : ReadingListHost {
        // Replaced by onDidUpdateReadingList, so host.list always holds what the library last
        // wrote.
        var list = ReadingList(emptyList())
        var buttonTaps = 0
        override fun readingList() = list
        override fun emptyListPlaceholder() = ReadingListHost.EmptyListPlaceholderStrings("No books yet", "Browse books")
        override fun onEmptyListPlaceholderButtonClicked() { buttonTaps++ }
        override fun onDidUpdateReadingList(list: ReadingList, previousList: ReadingList?) { this.list = list }
    }

    @Test
    fun myBooksListsTheReadingListFiltersItAndRemovesTheSelectedBooks() {
        Library().use { library ->
            library.start(readingListHost = host)
            var screens = Screens(listOf(Tab.LIBRARY, Tab.FEATURED))
            // On the empty list the placeholder's button shows, and tapping it raises buttonTaps
            // from 0 to 1.
            screens.tap("Browse books")
            assertEquals(1, host.buttonTaps)
            assertTrue(screens.texts().contains("No books yet"))

            val readingList = Provider.readingListController.get()!!
            listOf(harbourLights, lighthouseStories, winterRoad).forEach { readingList.addToReadingList(it) }
            // Confirms that the added books are showing before a filter is tapped.
            screens.text("Harbour Lights")
            screens.tap("Audiobooks")
            // Only Lighthouse Stories and Winter Road count as audiobooks among the three added
            // books.
            assertEquals(listOf("Lighthouse Stories", "Winter Road"), screens.texts().filter { it in TITLES })

            // More than three filters: the filter row opens the filter picker, which counts each.
            BookLibraryController.onDestroyView(screens.activity)
            // With four filters, "Downloaded" is not in the row until the picker is opened by
            // tapping "All".
            screens = Screens(listOf(Tab.LIBRARY), BookLibraryUiConfiguration(libraryFilters = listOf(Filter.ALL, Filter.AUDIOBOOKS, Filter.EPUBS, Filter.DOWNLOADED)))
            assertFalse(screens.texts().contains("Downloaded"))
            screens.tap("All")
            screens.text("E-books")
            // Each filter name is followed by its count. There are 3 books in all, 2 audiobooks
            // (Lighthouse Stories, Winter Road), 2 e-books (Harbour Lights, Winter Road) and 0
            // downloaded, since nothing is loaded in this test.
            assertEquals(listOf("All", "3", "Audiobooks", "2", "E-books", "2", "Downloaded", "0"), screens.texts().dropWhile { it != "All" }.take(8))
            screens.tap("E-books")
            screens.text("E-books")
            assertEquals(listOf("Harbour Lights", "Winter Road"), screens.texts().filter { it in TITLES })

            // Edit mode: select all takes the filtered books; removing them asks first.
            screens.tap("Edit")
            screens.tap("Select all")
            // The button shows how many books are selected: 2, the books under the E-books filter.
            screens.tap("Remove 2 books")
            screens.tap("Remove")
            // Winter Road goes too, even though it is also an audiobook, because selection
            // followed the E-books filter.
            assertEquals(listOf(lighthouseStories), host.list.bookGuids)
            // Waits for edit mode to end and for none of the three titles to show, since the
            // E-books filter is now empty.
            awaitMain { screens.texts().contains("Edit") && screens.texts().none { it in TITLES } }

            // One filter: no selector shows, and select all takes every book the list shows.
            BookLibraryController.onDestroyView(screens.activity)
            screens = Screens(listOf(Tab.LIBRARY), BookLibraryUiConfiguration(libraryFilters = listOf(Filter.ALL)))
            screens.text("Lighthouse Stories")
            screens.tap("Edit")
            screens.tap("Select all")
            // With one book the label is singular: "Remove 1 book".
            screens.tap("Remove 1 book")
            screens.tap("Remove")
            assertEquals(emptyList<Guid>(), host.list.bookGuids)
        }
    }

    private companion object {
        /**
         * Used to narrow the screen's texts down to book titles before comparing them.
         */
        val TITLES = setOf("Harbour Lights", "Lighthouse Stories", "Winter Road")
    }
}
