package fi.selbenix.audiobooks

/**
 * floatValue is the rate; stringValue is its label.
 */
data class PlaybackSpeed(
    /**
     * Order the speed is in list.
     */
    val ordinal: Int,
    val floatValue: Float,
    val stringValue: String
)
