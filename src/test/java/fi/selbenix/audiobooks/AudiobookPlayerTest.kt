/*
 * Drives the audiobook player end to end: the player screen, the media notification, listening
 * analytics, the audio player's handling of streamed chapters, and the ending of the screen's
 * animations and the media session. setUp writes a downloaded two-chapter book into the library's
 * directory and registers each chapter's duration with the shadow media player. It then loads the
 * library, hosts the player service, and records every player event as a line of state, book title
 * and context. The player and state getters ask the library afresh on every read, so each check
 * sees the book's current player.
 */
package fi.selbenix.audiobooks

import android.animation.ValueAnimator
import android.app.NotificationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import fi.selbenix.ads.AdManager
import fi.selbenix.common.Guid
import fi.selbenix.common.files.AtomicFileDataStore
import fi.selbenix.testing.HostMediaPlayer
import fi.selbenix.testing.MediaHost
import fi.selbenix.testing.RealMediaController
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealMediaController::class, HostMediaPlayer::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AudiobookPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val guid = Guid.newGuid("5d1e7c3a-9b2f-4e8d-a6c1-3f0b2d4e6a8c")!!
    private val adManager = AdManager.create(context, "test", false)
    /**
     * Each event is stored as "STATE title context", trimmed when there is no context, so tests
     * can assert on the order and kind of events.
     */
    private val events = mutableListOf<String>()
    private lateinit var library: AudiobookLibrary
    private lateinit var service: AudiobookPlayerService

    /**
     * A downloaded book of two chapters, 10 and 20 minutes long, and the player service hosted.
     */
    @Before
    fun setUp() {
        // Animations end at once, as with animations off on a device, so they don't move the clock.
        ValueAnimator::class.java.getMethod("setDurationScale", java.lang.Float.TYPE).invoke(null, 0f)
        val contents = File(context.filesDir, "richie-audiobooks/$guid/contents").apply { mkdirs() }
        val base = "http://localhost/audiobooks/demo/"
        // Durations are in seconds, while the media info takes milliseconds, so the shadow players
        // report 600 000 and 1 200 000 ms; the second MediaInfo value is the preparation delay.
        val items = listOf("chapter1.mp3" to 600, "chapter2.mp3" to 1200).map { (name, seconds) ->
            val file = File("stubs/server/data/audiobooks/demo/$name").copyTo(File(contents, name))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(seconds * 1000, 10))
            // Titles become "Chapter 1" and "Chapter 2" from the file names; the screen shows them
            // numbered, as "1. Chapter 1".
            ItemMetadata(URL(base + name), seconds, file.length(), name.removeSuffix(".mp3").replace("chapter", "Chapter "))
        }
        File("stubs/server/data/audiobooks/demo/cover.png").copyTo(File(contents, "cover.png"))
        Metadata(guid, AtomicFileDataStore(File(contents.parentFile, "metadata")), 1, items.toMutableList(),
            "Harbour", "A. Author", URL(base + "cover.png"), false).save()
        // The library reads books from the app's files directory, where the book has just been
        // written.
        library = AudiobookLibraryProvider.initializeLibrary(context, adManager, context.filesDir)
        library.startLoadingAudiobooksFromDisk()
        awaitMain { library.hasLoadedAudiobooksFromDisk }
        service = Robolectric.buildService(AudiobookPlayerService::class.java).create().get()
        MediaHost.host(service)
        library.addPlayerEventListener(object : PlayerEventListener {
            override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
                events += "$state ${state.bookTitle} ${state.context ?: ""}".trim()
            }
        })
    }

    private val player get() = library.audiobookPlayer(library.audiobook(guid)!!)
    private val state get() = player.playbackState?.state

    /**
     * Frames of the screen move the clock a little, so positions are compared to within a second.
     */
    private fun isNear(position: Long) = player.playbackState!!.position in position until position + 1000

    /**
     * Moves the main looper's clock forward and runs everything due in that span, such as the
     * sleep timer's ticks.
     */
    private fun idle(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /**
     * Clicks the button with the given text in the latest dialog, searching its views depth first;
     * the test fails if no button matches.
     */
    private fun clickSheetItem(text: String) {
        fun find(view: View): View? = when {
            view is Button && view.text == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(ShadowDialog.getLatestDialog().window!!.decorView)!!.performClick()
    }

    @Test
    fun thePlayerScreenControlsPlayback() {
        // Opening the screen starts playback without any click.
        val activity = Robolectric.buildActivity(AudiobookPlayerActivity::class.java,
            library.audiobook(guid)!!.intentForPlayerActivity(context)).setup().get()
        awaitMain { state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals("Harbour", activity.findViewById<TextView>(R.id.audiobooksBookTitleLabel).text)
        assertEquals("1. Chapter 1", activity.findViewById<TextView>(R.id.audiobooksTrackTitleLabel).text)

        val playPause = activity.findViewById<ImageButton>(R.id.audiobooksPlayPauseButton)
        playPause.performClick()
        awaitMain { state == PlaybackStateCompat.STATE_PAUSED }
        playPause.performClick()
        awaitMain { state == PlaybackStateCompat.STATE_PLAYING }

        // Seeks to 60 s; forward then moves 15 s to 75 s, and rewind moves back to 60 s.
        activity.onSeek(60_000)
        awaitMain { isNear(60_000) }
        activity.findViewById<ImageButton>(R.id.audiobooksForwardButton).performClick()
        awaitMain { isNear(75_000) }
        activity.findViewById<ImageButton>(R.id.audiobooksRewindButton).performClick()
        awaitMain { isNear(60_000) }

        activity.findViewById<ImageButton>(R.id.audiobooksTocButton).performClick()
        val toc = activity.findViewById<ListView>(R.id.audiobooksTocView)
        assertEquals(3, toc.adapter.count)
        // Choosing the second row changes the track, so listeners get a stop before the change and
        // a play after it.
        shadowOf(toc).performItemClick(1)
        awaitMain { player.currentTocEntry?.index == 1 && state == PlaybackStateCompat.STATE_PLAYING }
        assertEquals("2. Chapter 2", activity.findViewById<TextView>(R.id.audiobooksTrackTitleLabel).text)
        assertTrue(events.containsAll(listOf("STOPPED Harbour TRACK_WILL_CHANGE", "PLAYING Harbour TRACK_DID_CHANGE")))

        activity.findViewById<Button>(R.id.audiobooksSpeedButton).performClick()
        clickSheetItem("1.5x")
        awaitMain { player.playbackState!!.playbackSpeed == 1.5f }
        assertEquals("1.5x", activity.findViewById<Button>(R.id.audiobooksSpeedButton).text)
        // The chosen speed is saved in the default preferences as 5 for 1.5x.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(context).getInt("RichieAudiobooksPlaybackSpeed", -1))

        activity.findViewById<View>(R.id.audiobooksSleepTimerButton).performClick()
        clickSheetItem("5 min")
        idle(Duration.ofSeconds(1))
        // Either reading is accepted one second after choosing five minutes.
        assertTrue(activity.findViewById<TextView>(R.id.audiobooksSleepTimerLabel).text in listOf("4:59", "5:00"))
        // Five more minutes pass the timer's end: playback pauses, the label hides, and the last
        // event is a pause with no context.
        idle(Duration.ofMinutes(5))
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.audiobooksSleepTimerLabel).visibility)
        assertEquals("PAUSED Harbour", events.last())
    }

    @Test
    fun theNotificationControlsPlaybackAndListeningIsLogged() {
        // A player that never played is closed too.
        player
        library.closeAudiobookIfOpen()
        // The close is the only event so far, and its state is NONE.
        assertTrue(events.single().startsWith("NONE"))

        player.startPlayback()
        awaitMain { state == PlaybackStateCompat.STATE_PLAYING && shadowOf(service).lastForegroundNotification != null }
        val playing = shadowOf(service).lastForegroundNotification
        // The actions are ordered rewind, play or pause, forward, so index 1 toggles playback and
        // index 2 skips forward.
        assertEquals(listOf("Rewind", "Pause", "Forward"), playing.actions.map { it.title })

        idle(Duration.ofSeconds(45))
        // The action's saved intent is handed straight to onStartCommand, as the system would
        // deliver it when the action is tapped.
        service.onStartCommand(shadowOf(playing.actions[1].actionIntent).savedIntent, 0, 1)
        awaitMain { state == PlaybackStateCompat.STATE_PAUSED }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // The paused notification is posted again with its middle action now titled Play.
        awaitMain { shadowOf(notificationManager).allNotifications.lastOrNull()?.actions?.get(1)?.title == "Play" }

        val progress = adManager.analyticsEvents.filter { it.namespace == "book" && it.namePath.join("/") == "\"audio\"/\"progress\"" }
        // Forty-five seconds of listening are logged as a 30 s span and then the remaining 15 s
        // when playback pauses.
        assertEquals(listOf(30, 15), progress.map { it.parameters.getInt("seconds") })
        assertTrue(progress.all { it.parameters.getString("guid") == guid.toString() })

        val paused = player.playbackState!!.position
        var stored: Position? = null
        library.playingPositionForAudiobook(guid) { stored = it }
        awaitMain { stored != null }
        // Progress is the position in seconds over the book's 1800 s, and paused / 1000 is integer
        // division: 45 500 ms gives 45 / 1800.0 = 0.025.
        assertEquals(Position(0, paused, paused / 1000 / 1800.0), stored)
        service.onStartCommand(shadowOf(playing.actions[2].actionIntent).savedIntent, 0, 2)
        // Forward from the paused position moves it 15 s.
        awaitMain { isNear(paused + 15_000) }
        library.closeAudiobookIfOpen()
        awaitMain { events.last().startsWith("NONE") }
    }

    @Test
    fun aChapterChosenWhileAStreamedOneStillPreparesIsPlayedAndTheOtherReleased() {
        // Collects each shadow media player in creation order, so their states can be checked
        // after the chapter switch.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The first chapter is still preparing when the second is chosen, and is ready before it.
        val entries = (0..1).map { i ->
            val url = "http://localhost/$guid/chapter$i.mp3"
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(600_000, 1000 * (i + 1)))
            // Each entry's media is the URL just registered, 600 s long.
            TocEntry(i, "Chapter $i", 600, File("chapter$i.mp3"), url, -1, null, false, true)
        }
        val audioPlayer = AudiobookAudioPlayer(TocEntryPlaybackBroadcaster(context), 15)
        audioPlayer.prepareAudiobook(Toc(entries), 0, 0, 1f)
        audioPlayer.changeToTrack(1)
        idle(Duration.ofSeconds(3))
        // Three seconds pass both preparation delays, 1 s and 2 s: the first chapter's player has
        // ended and the second one plays.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })

        // Released (as the service's end does) while a chapter still prepares, that player ends too.
        audioPlayer.prepareAudiobook(Toc(entries), 0, 0, 1f)
        audioPlayer.release()
        idle(Duration.ofSeconds(3))
        assertEquals(ShadowMediaPlayer.State.END, players.last().state)
    }

    @Test
    fun closingThePlayerScreenEndsItsProgressAnimations() {
        val screen = Robolectric.buildActivity(AudiobookPlayerActivity::class.java,
            library.audiobook(guid)!!.intentForPlayerActivity(context)).setup()
        awaitMain { state == PlaybackStateCompat.STATE_PLAYING }
        // From here animations take their time, and frames come only as the clock is moved.
        ShadowChoreographer.setPaused(true)
        // With the scale back at 1, the table-of-contents button's animation takes real time, so
        // it is still counted after 100 ms.
        ValueAnimator::class.java.getMethod("setDurationScale", java.lang.Float.TYPE).invoke(null, 1f)
        screen.get().findViewById<ImageButton>(R.id.audiobooksTocButton).performClick()
        idle(Duration.ofMillis(100))
        assertEquals(1, ValueAnimator.getCurrentAnimationsCount())
        // Destroying the screen must end the running animation rather than leave it counted.
        screen.pause().stop().destroy()
        assertEquals(0, ValueAnimator.getCurrentAnimationsCount())
    }

    @Test
    fun theMediaSessionEndsWithTheService() {
        var ended = false
        MediaControllerCompat(context, service.sessionToken!!).registerCallback(object : MediaControllerCompat.Callback() {
            override fun onSessionDestroyed() { ended = true }
        })
        // onDestroy is called directly; the controller's callback must then see the session
        // destroyed.
        service.onDestroy()
        awaitMain { ended }
    }
}
