/*
 * A single callback that receives the player and its new state, with the book title and the change
 * context attached to the state value itself.
 */
package fi.selbenix.audiobooks

/**
 * Told of every playback state change of the library's player.
 */
interface PlayerEventListener {
    /**
     * The state carries the book's title and, around track changes and the book's end, the
     * context of the change. The constants are shared, so a listener reads them during the call.
     */
    enum class State {
        NONE,
        PAUSED,
        PLAYING,
        STOPPED,
        UNKNOWN;

        var bookTitle: String = ""
            private set
        var context: AudiobookPlayerStateContext? = null
            private set

        /**
         * Overwrites the fields of the shared constant and returns it. If two states with the same
         * value are built one after another, only the later title and context remain.
         */
        fun with(bookTitle: String, context: AudiobookPlayerStateContext?): State {
            this.bookTitle = bookTitle
            this.context = context
            return this
        }
    }

    fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: State)
}
