/*
 * Playback info variant with a total duration, where canPlay is overridden to true.
 */
package fi.selbenix.audiobooks

data class PositionPlaybackAvailable(val totalDuration: Long) : PositionPlaybackInfo() {
    override val canPlay = true
}
