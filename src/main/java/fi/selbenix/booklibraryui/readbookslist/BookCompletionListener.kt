/*
 * Marks a book as read when the audiobook player reports that a book completed, passing the
 * player's guid to the store; every other playback state change is ignored.
 */
package fi.selbenix.booklibraryui.readbookslist

import fi.selbenix.audiobooks.AudiobookPlayer
import fi.selbenix.audiobooks.AudiobookPlayerStateContext
import fi.selbenix.audiobooks.PlayerEventListener

class BookCompletionListener(private val readBooksListStore: ReadBooksListStore) : PlayerEventListener {
    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        if (state.context == AudiobookPlayerStateContext.BOOK_DID_COMPLETE) {
            val guid = audiobookPlayer.guid
            readBooksListStore.setCompleted(guid, true)
        }
    }
}
