/*
 * Walks a book's details screen against the stub server run by Library: its texts, adding the book
 * to and removing it from the user's list, rating it, downloading the e-book and marking it read.
 * Screens drives the shown tabs by tapping texts and reading them back. posted looks through the
 * server's recorded requests for a POST to the path whose body contains the given text.
 */
package fi.selbenix.booklibraryui

import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.testing.Library
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class BookDetailsScreenTest {
    /**
     * The guid of the opened book; posted requests and the library entry are matched against it.
     */
    private val guid = "10000000-0000-4000-8000-000000000001"

    @Test
    fun detailsShowTheBookAndItsButtonsReachTheServerAndTheDownload() {
        Library().use { library ->
            library.start()
            val screens = Screens(listOf(Tab.FEATURED, Tab.LIBRARY))
            fun posted(path: String, text: String) = library.server.requests().any { it.method == "POST" && it.path == path && String(it.body).contains(text) }

            screens.tap("Harbour Lights")
            screens.text("Selbenix Press")
            val texts = screens.texts()
            // The first two texts are the title and the author.
            assertEquals(listOf("Harbour Lights", "Anna Aalto"), texts.take(2))
            assertTrue(texts.containsAll(listOf("A town by the sea.", "Publisher", "Language", "en", "Pages", "120", "Category", "fiction")))

            screens.tap("Add to my books")
            screens.text("In my books")
            // Adding the book posts its guid to /readinglist.
            awaitMain { posted("/readinglist", guid) }
            // A related book's details, then back: the button still shows and asks before removing.
            screens.tap("Northern Tides")
            awaitMain { screens.texts().take(2) == listOf("Northern Tides", "Bertil Berg") }
            screens.back()
            screens.tap("In my books")
            // Tapping the added button asks before removing, and Cancel keeps the book in the
            // list.
            screens.text("Remove this book from your list? Its downloaded files are deleted.")
            screens.tap("Cancel")

            screens.tap("Rate")
            screens.view<RatingBar>(R.id.booklibraryuiRateBookRating).rating = 4f
            screens.tap("Send")
            // The rating of 4 reaches the server under the book's path.
            awaitMain { posted("/ratings/$guid", "\"rating\":4") }
            screens.text("Your rating")

            // The download shows its progress on the button's bar, and ends downloaded.
            screens.view<View>(R.id.booklibraryuiDetailSecondaryDownloadButton).performClick()
            val progress = screens.view<ProgressBar>(R.id.booklibraryui_detail_secondary_progress)
            assertEquals("Cancel download", screens.view<TextView>(R.id.booklibraryuiDetailSecondaryDownloadButtonLabel).text)
            // Each check moves the main clock 50 ms so the bar's animation advances; the bar must
            // reach 100 before it is hidden once the book is downloaded.
            awaitMain {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                // The bar animates to its last value for 200 ms.
                "Downloaded" in screens.texts() && progress.progress == 100
            }
            assertEquals(View.INVISIBLE, progress.visibility)
            assertEquals(BookLibraryEntry.State.DOWNLOADED, library.entry(guid).epubState)

            // The actions menu offers the downloaded e-book's deletion and marks the book read.
            screens.tap(screens.view<View>(R.id.booklibraryui_action_bar_right_button))
            screens.text("Delete e-book")
            screens.tap("Mark as read")
            awaitMain { posted("/readbooks", guid) }
            screens.text("Mark as unread")
        }
    }
}
