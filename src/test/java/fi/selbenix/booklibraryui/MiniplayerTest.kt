/*
 * Downloads an audiobook and gives its two chapters 60-second durations in the shadow media
 * player. It then hosts the player service and starts playback. It checks that the miniplayer
 * appears with the title and that a click opens the player activity. After pause and close, it
 * checks that no progress refresh is still scheduled within the next second. The Config line
 * installs the RealMediaController and HostMediaPlayer shadows for this class.
 */
package fi.selbenix.booklibraryui

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import fi.selbenix.audiobooks.AudiobookLibraryProvider
import fi.selbenix.audiobooks.AudiobookPlayerActivity
import fi.selbenix.audiobooks.AudiobookPlayerService
import fi.selbenix.booklibrary.library.BookLibraryEntry.State
import fi.selbenix.testing.HostMediaPlayer
import fi.selbenix.testing.Library
import fi.selbenix.testing.MediaHost
import fi.selbenix.testing.RealMediaController
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealMediaController::class, HostMediaPlayer::class])
class MiniplayerTest {
    @Test
    fun miniplayerShowsThePlayingAudiobookAndOpensItsPlayer() {
        Library().use { library ->
            library.start()
            val screens = Screens(listOf(Tab.FEATURED, Tab.LIBRARY))
            val miniplayer = screens.root.findViewById<View>(R.id.booklibraryui_miniplayer)
            // The miniplayer is hidden until something plays.
            assertEquals(View.GONE, miniplayer.visibility)

            val audiobook = library.entry("10000000-0000-4000-8000-000000000003")
            Provider.bookLoadingController.loadAudiobook(audiobook)
            awaitMain { audiobook.audiobookState == State.DOWNLOADED }
            listOf("chapter1.mp3", "chapter2.mp3").forEach { name ->
                val file = File(library.context.filesDir, "richie-audiobooks/${audiobook.guid}/contents/$name")
                // Registers media info for each chapter's file path, giving a 60_000 ms duration
                // and a 0 ms preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
            }
            // The built service is handed to MediaHost before playback starts.
            MediaHost.host(Robolectric.buildService(AudiobookPlayerService::class.java).create().get())
            val audiobooks = AudiobookLibraryProvider.library!!
            audiobooks.audiobookPlayer(audiobooks.audiobook(audiobook.guid)!!).startPlayback()
            awaitMain { miniplayer.visibility == View.VISIBLE }
            assertEquals("Lighthouse Stories", miniplayer.findViewById<TextView>(R.id.booklibraryui_miniplayer_title).text.toString())

            miniplayer.performClick()
            val opened = shadowOf(screens.activity).nextStartedActivity
            assertEquals(AudiobookPlayerActivity::class.java.name, opened.component!!.className)

            // Paused from the miniplayer, then closed: its progress refresh stops with the playback.
            miniplayer.findViewById<View>(R.id.booklibraryui_miniplayer_play_pause).performClick()
            val close = miniplayer.findViewById<View>(R.id.booklibraryui_miniplayer_close)
            // Waits for the close button, which appears only once playback is paused.
            awaitMain { close.visibility == View.VISIBLE }
            close.performClick()
            val looper = shadowOf(Looper.getMainLooper())
            // Advances the main looper by five seconds so that any pending refresh ticks run.
            looper.idleFor(Duration.ofSeconds(5))
            val next = looper.nextScheduledTaskTime.toMillis()
            // A value of 0 means nothing is queued. Otherwise the next task must be more than a
            // second away, so a refresh that keeps running every second or faster would fail here.
            assertTrue("next task at $next", next == 0L || next > SystemClock.uptimeMillis() + 1000)
        }
    }
}
