/*
 * Drives a running library end to end against its stub server. An e-book and an audiobook are
 * downloaded, and the positions this device makes are uploaded. Positions posted as another device
 * of the same user are then fetched back and offered to the reader and the player. Requests for
 * the other device go straight to the server over HTTP with the library's token, while this
 * device's side goes through PositionSyncService. Each step waits on the main thread for the
 * asynchronous state it depends on, so the steps must run in the order written.
 */
package fi.selbenix.booklibraryui

import android.content.DialogInterface
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.audiobooks.AudiobookLibraryProvider
import fi.selbenix.audiobooks.AudiobookPlayerService
import fi.selbenix.audiobooks.ListeningBehavior
import fi.selbenix.audiobooks.ListeningBehaviorPromptForPositionChoice
import fi.selbenix.audiobooks.Position
import fi.selbenix.booklibrary.library.BookLibraryEntry.State
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.books.ReaderActivity
import fi.selbenix.testing.HostMediaPlayer
import fi.selbenix.testing.Library
import fi.selbenix.testing.MediaHost
import fi.selbenix.testing.RealMediaController
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp", shadows = [RealMediaController::class, HostMediaPlayer::class])
class PositionSyncTest {
    /**
     * Set at the start of the test, before any helper that reads the server URL or the token runs.
     */
    private lateinit var library: Library

    /** A request of another device of the same user to the position sync server. */
    private fun otherDevice(path: String, body: JsonObject? = null): JsonObject? {
        val connection = URL(library.server.baseUrl + "/positionsync/" + path).openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer ${library.token}")
        body?.let {
            // Setting doOutput makes HttpURLConnection send a POST; without a body the request
            // stays a GET.
            connection.doOutput = true
            connection.outputStream.use { out -> out.write(it.toString().toByteArray()) }
        }
        // An empty answer body gives null instead of a parse error, so only calls whose answer is
        // read use !!.
        return connection.inputStream.use { String(it.readBytes()) }.takeIf { it.isNotEmpty() }?.let { JsonParser.parseString(it).asJsonObject }
    }

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /** Lets the 30 s upload delay pass until the upload is done and the server's positions show this device's. */
    private fun sync(service: PositionSyncService, thisDevicePosition: () -> Any?) = awaitMain {
        // Each check advances the main looper by one second, so the upload's delay passes in about
        // thirty checks. The check ends once the upload list is empty and this device's position
        // is known.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        service.stateObservable.blockingFirst().uploadList.isEmpty() && thisDevicePosition() != null
    }

    @Test
    fun positionsGoToTheServerAndAnotherDevicesComeBack() {
        Library().use { library ->
            this.library = library
            library.start()
            val service = Provider.positionSyncService.get()!!.value!!
            val ebook = library.entry("10000000-0000-4000-8000-000000000001")
            val audiobook = library.entry("10000000-0000-4000-8000-000000000003")
            Provider.bookLoadingController.loadEpub(ebook)
            Provider.bookLoadingController.loadAudiobook(audiobook)
            awaitMain { ebook.epubState == State.DOWNLOADED && audiobook.audiobookState == State.DOWNLOADED }
            // A user key is created first, then a device key for that user; every later request
            // made as the other device names both.
            val userKey = otherDevice("users", JsonObject())!!["user_key"].asString
            val deviceKey = otherDevice("devices", json("""{"user_key": "$userKey"}"""))!!["device_key"].asString
            // Picks this device's entry: the single position of the given media type whose device
            // key is not the other device's. It returns the inner object, such as the epub object
            // with chapter_index.
            fun onServer(mediaType: String) = otherDevice("users/$userKey/positions")!!["positions"].asJsonArray.map { it.asJsonObject }
                .single { it["device_key"].asString != deviceKey && it["content_key"].asJsonObject["media_type"].asString == mediaType }
                .let { it["position"].asJsonObject[mediaType].asJsonObject }
            fun put(mediaType: String, guid: String, position: String) = otherDevice("positions", json(
                """{"device_key": "$deviceKey", "user_key": "$userKey", "content_key": {"content_id": "$guid", "media_type": "$mediaType"}, "position": $position}"""))

            // A page turned in the reader reaches the server.
            val reader = Robolectric.buildActivity(ReaderActivity::class.java, ebook.epubIntent(library.context)).setup().get()
            val pages = reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
            // The click on the third child of the reader's page view moves the reader on, which
            // the server then holds as chapter index 1.
            pages.getChildAt(2).performClick()
            sync(service) { service.latestReadingPositionOnThisDevice(ebook.guid.uuid!!) }
            assertEquals(1, onServer("epub")["chapter_index"].asInt)

            // Another device reads on to the last page; the reader offers to jump there.
            put("epub", ebook.guid.toString(), """{"epub": {"chapter_index": 2, "paragraph_index": 0, "span_index": -1, "character_index": -1, "progress": 0.67}}""")
            service.refresh()
            awaitMain { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals(2L, service.latestReadingPositionOnOtherDevice(ebook.guid.uuid!!)!!.chapterIndex)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("You are on page 2 on this device and on page 3 on another device.", shadowOf(dialog).message)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            awaitMain { reader.pageIndex == 2 }

            // Where the player is paused reaches the server.
            listOf("chapter1.mp3" to 3000, "chapter2.mp3" to 14000).forEach { (name, duration) ->
                val file = File(library.context.filesDir, "richie-audiobooks/${audiobook.guid}/contents/$name")
                // The shadow media player knows only the durations registered here: 3000 and 14000
                // ms for the two chapter files of the downloaded audiobook.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(duration, 0))
            }
            MediaHost.host(Robolectric.buildService(AudiobookPlayerService::class.java).create().get())
            val audiobooks = AudiobookLibraryProvider.library!!
            // Position(1, 2000, 0.2) starts in the second file at 2000 ms, the value the server is
            // expected to hold after the pause.
            val player = audiobooks.audiobookPlayer(audiobooks.audiobook(audiobook.guid)!!, Position(1, 2000, 0.2))
            player.startPlayback()
            awaitMain { player.playbackState?.state == PlaybackStateCompat.STATE_PLAYING }
            player.togglePlay()
            sync(service) { service.latestAudioPositionOnThisDevice(audiobook.guid.uuid!!) }
            assertEquals(2000, onServer("audio")["position_in_file"].asInt)

            // Another device has listened further: the player asks where to go on.
            put("audio", audiobook.guid.toString(), """{"audio": {"file_index": 1, "position_in_file": 12000, "progress": 0.9}}""")
            service.refresh()
            awaitMain { service.latestAudioPositionOnOtherDevice(audiobook.guid.uuid!!) != null }
            var behavior: ListeningBehavior? = null
            // The result arrives through a subscription, so it is kept in a local and waited for.
            // The prompt carries the other device's position unchanged.
            audiobooks.syncedAudioPositionController!!.listeningBehaviorForAudiobook(audiobooks.audiobook(audiobook.guid)!!).subscribe { result -> behavior = result }
            awaitMain { behavior != null }
            assertEquals(Position(1, 12000, 0.9), (behavior as ListeningBehaviorPromptForPositionChoice).prompt.synced)

            // My books shows the e-book's stored progress, and a later position once the details screen asks for it again.
            val myBooks = Screens(listOf(Tab.LIBRARY))
            myBooks.tap("Downloaded")
            myBooks.text("67\u200A%")
            pages.getChildAt(1).performClick()
            Provider.bookPositions.get()!!.requestUpdate(ebook.guid)
            myBooks.text("33\u200A%")
        }
    }
}
