/*
 * Playback info variant with a total duration that keeps the inherited canPlay of false.
 */
package fi.selbenix.audiobooks

data class PositionPlaybackOnlyTocAvailable(val totalDuration: Long) : PositionPlaybackInfo()
