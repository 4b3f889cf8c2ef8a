/*
 * Drives one long walk through book details: a free e-book opens in the reader, an audiobook
 * downloads and plays to its end through a hosted player service, an edition downloads and opens
 * in the e-paper reader, and a paid book is refused once a user without entitlements is set. The
 * opened helper waits for the next started activity and returns its class name without consuming
 * it, so the steps that follow consume it themselves.
 */
package fi.obdevel.sarmaplus

import android.widget.ImageButton
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.AudiobookPlayerActivity
import fi.selbenix.audiobooks.AudiobookPlayerService
import fi.selbenix.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.books.ReaderActivity
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsResponseParser
import fi.selbenix.common.Guid
import fi.selbenix.maggio.reader.MaggioReaderActivity
import fi.selbenix.testing.HostMediaPlayer
import fi.selbenix.testing.MediaHost
import fi.selbenix.testing.RealMediaController
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = SarmaApplication::class, qualifiers = "w480dp-h2400dp", shadows = [RealMediaController::class, HostMediaPlayer::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookOpeningTest : OnSampleData() {
    private fun App.opened(): String {
        awaitMain { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).peekNextStartedActivity().component!!.className
    }

    @Test
    fun detailsOpenFreeBooksPlayAnAudiobookOpenEditionsAndRefusePaidBooksWithAnAlert() {
        val app = App()
        // Consumes the login intent started at launch, so opened later sees only what the book
        // starts.
        shadowOf(app.activity).nextStartedActivity
        app.tap("Harbour Lights")
        // The details' ⋮ button shows, and opens the book's actions.
        val more = app.views().first { it.id == fi.selbenix.booklibraryui.R.id.booklibraryui_action_bar_right_button } as ImageButton
        assertNotNull(more.drawable)
        app.tap(more)
        app.text("Download e-book")
        // Closes the actions dialog so that the next tap reaches the details page.
        ShadowDialog.getLatestDialog().dismiss()
        app.tap("Read")
        assertEquals(ReaderActivity::class.java.name, app.opened())
        // Consumes the reader intent; the reader itself is never started here.
        shadowOf(app.activity).nextStartedActivity
        app.back()

        // The audiobook downloads, and its player plays it to its end.
        MediaHost.host(Robolectric.buildService(AudiobookPlayerService::class.java).create().get())
        app.tap("Lighthouse Stories")
        app.tap("Listen")
        assertEquals(AudiobookPlayerActivity::class.java.name, app.opened())
        val guid = Guid.newGuid("10000000-0000-4000-8000-000000000003")!!
        awaitMain { BookLibraryHolder.bookLibrary!!.book(guid)!!.audiobookState == BookLibraryEntry.State.DOWNLOADED }
        // The shadow player knows only media registered for a data source, so each downloaded
        // chapter gets its duration in milliseconds and no preparation delay.
        listOf("chapter1.mp3" to 3_000, "chapter2.mp3" to 14_000).forEach { (name, duration) ->
            val file = File(app.activity.filesDir, "richie-audiobooks/$guid/contents/$name")
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(duration, 0))
        }
        val states = mutableListOf<String>()
        // Records every state change as guid, state and context, so the run can be checked in
        // order.
        BookLibraryHolder.bookLibrary!!.addAudiobookPlayerEventListener(object : PlayerEventListener {
            override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
                states += "${audiobookPlayer.guid} $state ${state.context}"
            }
        })
        app.follow<AudiobookPlayerActivity>()
        app.text("Lighthouse Stories")
        // Playback has run past the last chapter once a STOPPED with BOOK_DID_COMPLETE appears.
        awaitMain { "$guid STOPPED BOOK_DID_COMPLETE" in states }
        // The first recorded change is the start of playback, with no context.
        assertEquals("$guid PLAYING null", states.first())
        // The player activity is finished directly, then back leaves the audiobook's details.
        app.screen.finish()
        app.back()

        // The edition downloads from its details, then opens in the e-paper reader.
        app.tap("The Daily")
        app.tap("Download")
        app.text("Downloaded")
        app.tap("Read")
        assertEquals(MaggioReaderActivity::class.java.name, app.opened())
        // Consumes the e-paper reader intent so the check at the end sees only what the paid book
        // starts.
        shadowOf(app.activity).nextStartedActivity
        app.back()

        // Signed in with no entitlement to the paid books (and a token whose payload is no Base64):
        // opening one is refused with an alert.
        BooksAppProvider.alpoUserInformation.get()!!.value!!.setUserInformation("reader@example.com", null,
            AlpoEntitlementsResponseParser.parseTokenFromResponse("""{"token": "reader.1"}""")!!)
        app.tap("Northern Tides")
        app.tap("Read")
        app.text("Your account has no access to this content.")
        app.tap("OK")
        // The refused book starts no activity once its alert is dismissed.
        assertEquals(null, shadowOf(app.activity).nextStartedActivity)
    }
}
