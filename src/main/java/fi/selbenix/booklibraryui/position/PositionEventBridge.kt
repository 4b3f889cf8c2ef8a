/*
 * Subscribes to the library's reader and player events. For each event it asks the library for the
 * book's stored positions and sends an update command with the e-book marker or the audiobook
 * position. No command is sent when the guid has no uuid or when the matching position is null.
 * connect adds new listener objects on every call.
 */
package fi.selbenix.booklibraryui.position

import android.app.Activity
import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.PlayerEventListener
import fi.selbenix.audiobooks.Position as AudiobookPosition
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.books.Book
import fi.selbenix.books.PositionMarker
import fi.selbenix.books.ReaderUiEventListener
import fi.selbenix.common.Guid
import java.util.UUID

/**
 * Turns the readers' events into position commands: the e-book position on each page turn, the
 * audiobook position on each playback state change, both read back from the library once stored.
 */
class PositionEventBridge(private val bookLibrary: BookLibrary) {

    fun connect(send: (PositionSyncCommand) -> Unit) {
        bookLibrary.addBooksAnalyticsListener(object : ReaderUiEventListener {
            override fun onNavigatedToPage(activity: Activity, book: Book, pageNumber: Int, pageCount: Int) {
                // Only the marker is used here; the audiobook position from the same lookup is
                // ignored.
                positions(book.guid) { uuid, marker, _ ->
                    marker?.let { send(UpdateWithEpubPosition(uuid, EpubPosition(it))) }
                }
            }

            // The other reader events do not move the position, so they send nothing.
            override fun onPresented(book: Book, themeIdentifier: String, orientation: ReaderUiEventListener.Orientation) {}
            override fun onTocOpened(book: Book) {}
            override fun onTocClosed(book: Book) {}
            override fun onDismissed(book: Book) {}
            override fun onFontSizeChanged(book: Book, fontSize: Int) {}
            override fun onThemeChanged(book: Book, themeIdentifier: String) {}
            override fun onLayoutChanged(book: Book, orientation: ReaderUiEventListener.Orientation, pageNumber: Int, pageCount: Int) {}
        })
        bookLibrary.addAudiobookPlayerEventListener(object : PlayerEventListener {
            // This fires on every state change, play and pause alike. The reducer's record drops a
            // position equal to this device's latest one, so repeated positions queue nothing.
            override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
                positions(audiobookPlayer.guid) { uuid, _, position ->
                    position?.let { send(UpdateWithAudioPosition(uuid, AudioPosition(it))) }
                }
            }
        })
    }

    /**
     * A guid that is no uuid can't be synced.
     */
    private fun positions(guid: Guid, callback: (UUID, PositionMarker?, AudiobookPosition?) -> Unit) {
        val uuid = guid.uuid ?: return
        // The lookup answers through a callback, which may run later; the uuid is captured for it
        // here.
        bookLibrary.positions(guid) { marker, position -> callback(uuid, marker, position) }
    }
}
