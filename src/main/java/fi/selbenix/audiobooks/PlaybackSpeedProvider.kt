/*
 * Each speed's ordinal equals its index in speeds, so speeds[ordinal] looks a speed back up.
 */
package fi.selbenix.audiobooks

/**
 * Fixed list of selectable playback speeds.
 */
object PlaybackSpeedProvider {
    /**
     * Sorted from slowest at 0.5x to fastest at 2x.
     */
    val speeds: List<PlaybackSpeed> = listOf(
        PlaybackSpeed(0, 0.5f, "0.5x"),
        PlaybackSpeed(1, 0.75f, "0.75x"),
        PlaybackSpeed(2, 1f, "1x"),
        PlaybackSpeed(3, 1.1f, "1.1x"),
        PlaybackSpeed(4, 1.25f, "1.25x"),
        PlaybackSpeed(5, 1.5f, "1.5x"),
        PlaybackSpeed(6, 1.75f, "1.75x"),
        PlaybackSpeed(7, 2f, "2x")
    )
    val default: PlaybackSpeed = speeds[2] // which is 1x
}
