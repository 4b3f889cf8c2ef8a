/*
 * Sealed base of the playback info variants, where canPlay is false unless a subclass overrides
 * it.
 */
package fi.selbenix.audiobooks

sealed class PositionPlaybackInfo {
    open val canPlay = false
}
