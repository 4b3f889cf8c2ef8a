package fi.selbenix.audiobooks

/**
 * Download choice prompt holding a local playing position.
 *
 * @property local - Locally saved progress
 */
internal data class DownloadChoiceHaveLocalPositionLocalUnavailable(
    val local: PositionAndTime
) : DownloadChoicePrompt()
