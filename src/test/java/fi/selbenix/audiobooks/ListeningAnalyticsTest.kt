/*
 * Feeds play, progress and end calls for a book and a track into PlayerAnalyticsEventBroadcaster
 * and checks the analytics events that reach the ad manager. A book's listening is logged as spans
 * of seconds, and a track is logged once its listening time reaches 30 s. Both events carry the
 * library's extra attributes.
 */
package fi.selbenix.audiobooks

import fi.selbenix.ads.AdManager
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ListeningAnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun listeningIsLoggedInSpansAndTracksOnceAfterThirtySeconds() {
        val adManager = AdManager.create(context, "test", false)
        val library = AudiobookLibraryProvider.initializeLibrary(context, adManager, context.filesDir)
        library.setAnalyticsExtraAttributes(mapOf("user" to "u1"))
        val book = PlayerAnalyticsEventBroadcaster(context, "b00c")
        val track = "7ac4"

        book.sendPlaybackStarted(0)
        // The span from 0 to 20 000 ms is one 20-second span.
        book.sendPlaybackEnded(20_000)
        // After the end, nothing more is counted until playback starts again.
        book.sendPlaybackProgress(40_000)
        book.sendPlaybackStarted(50_000)
        // This 400 ms span adds no event, since only one book event is logged.
        book.sendPlaybackEnded(50_400)
        book.sendTrackPlaybackStarted(track, 0)
        book.sendTrackPlaybackEnded(track, 20_000)
        // A second end without a new start adds nothing, so the track stays at 20 s.
        book.sendTrackPlaybackEnded(track, 40_000)
        awaitMain { adManager.analyticsEvents.size == 1 }
        // The track has been listened to for 20 s; resumed, it is logged at 30 s.
        book.sendTrackPlaybackStarted(track, 25_000)
        book.sendTrackPlaybackProgress(track, 35_000)
        // 35 000 − 25 000 adds 10 s, bringing the track to 30 s, so it is logged once; the later
        // progress adds no second event.
        book.sendTrackPlaybackProgress(track, 40_000)
        awaitMain { adManager.analyticsEvents.size == 2 }

        assertEquals(listOf("""book ["audio","progress"] {"guid":"b00c","seconds":20,"user":"u1"}""",
            """book ["song","played"] {"guid":"7ac4","user":"u1"}"""),
            adManager.analyticsEvents.map { "${it.namespace} ${it.namePath} ${it.parameters}" })
    }
}
