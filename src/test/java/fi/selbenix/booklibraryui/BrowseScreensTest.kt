/*
 * Walks the browse tabs against the stub server run by Library: the featured feed, podcasts,
 * music, the all-books categories and search. It checks which titles each screen shows and that
 * rows open their screens. titles keeps only the texts found in TITLES, in screen order, so
 * headings and other texts don't affect the comparisons.
 */
package fi.selbenix.booklibraryui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.graphics.ColorUtils
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class BrowseScreensTest {
    @Test
    fun tabsShowTheFeedsListsAndTheirRowsOpenTheirScreens() {
        Library().use { library ->
            library.start()
            val screens = Screens(listOf(Tab.FEATURED, Tab.PODCASTS, Tab.ALL_BOOKS, Tab.SEARCH, Tab.MUSIC))
            fun titles() = screens.texts().filter { it in TITLES }

            // Featured: the logo header instead of the action bar, then the composition's members.
            screens.text("Book of the week")
            // The featured tab shows the app's logo, found by its content description, in place of
            // an action bar title.
            val logo = screens.activity.getString(R.string.booklibraryui_top_level_title)
            assertTrue(screens.views().any { it.contentDescription == logo })
            // The first seven titles and headings in order; the book of the week also appears
            // among the new books.
            assertEquals(listOf("Book of the week", "Harbour Lights", "New books", "Harbour Lights", "Northern Tides", "Lighthouse Stories", "For you"),
                screens.texts().filter { it in TITLES || it in HEADINGS }.take(7))
            assertTrue(screens.texts().containsAll(listOf("Audiobooks", "Papers", "The Daily", "The Weekly")))
            // The book of the week's texts read on its colour.
            listOf("Book of the week", "Harbour Lights", "Anna Aalto", "A town by the sea.").map { screens.text(it) }.forEach { text ->
                val behind = generateSequence<View>(text) { it.parent as? View }.mapNotNull { (it.background as? ColorDrawable)?.color }
                    .firstOrNull { Color.alpha(it) == 255 } ?: Color.WHITE
                assertTrue("${text.text}", ColorUtils.calculateContrast(text.currentTextColor, behind) >= 4.5)
            }
            // This Audiobooks row belongs to the featured composition and opens a list of two
            // audiobooks.
            screens.tap("Audiobooks")
            awaitMain { titles() == listOf("Lighthouse Stories", "Winter Road") }
            screens.back()

            // Podcasts: a podcast row opens its episodes.
            screens.tab(Tab.PODCASTS)
            screens.tap("Harbour Talk")
            awaitMain { titles() == listOf("Harbour Talk 1: Boats", "Harbour Talk 2: Nets") }

            screens.tab(Tab.MUSIC)
            awaitMain { titles() == listOf("Sea Songs") && "Albums" in screens.texts() }

            // All books: a category opens its book list, whose radio group narrows it; music is a
            // category composition; the list's first row searches the books.
            screens.tab(Tab.ALL_BOOKS)
            screens.tap("Fiction")
            awaitMain { titles() == listOf("Harbour Lights", "Northern Tides", "Winter Road") }
            // On the Fiction list, the Audiobooks radio button narrows the list to its one
            // audiobook.
            screens.tap("Audiobooks")
            assertEquals(listOf("Winter Road"), titles())
            screens.back()
            screens.tap("Music")
            awaitMain { titles() == listOf("Sea Songs") }
            screens.back()
            screens.tap("All books")
            awaitMain { titles().isNotEmpty() }
            // Sorted, because only the set of titles is checked here, not their order.
            assertEquals(listOf("Harbour Lights", "Lighthouse Stories", "Northern Tides", "The Daily", "The Weekly", "Winter Road"), titles().sorted())

            // Search: the query narrows the feed's entries to the matching title.
            screens.tab(Tab.SEARCH)
            // Before any query, search shows every known title.
            awaitMain { titles().size == TITLES.size }
            // A lower-case partial query still matches the title.
            screens.view<SearchView>(R.id.fragmentSearchSearchView).setQuery("harbour lig", false)
            awaitMain { titles() == listOf("Harbour Lights") }
        }
    }

    private companion object {
        /**
         * Titles of the stub feeds' entries; HEADINGS holds the featured composition's section
         * names.
         */
        val TITLES = setOf("Harbour Lights", "Northern Tides", "Lighthouse Stories", "Winter Road", "Harbour Talk 1: Boats", "Harbour Talk 2: Nets",
            "The Daily", "The Weekly", "Sea Songs")
        val HEADINGS = setOf("Book of the week", "New books", "For you")
    }
}
