package fi.selbenix.audiobooks

/**
 * Download choice prompt holding both a local and a remote playing position.
 *
 * @property local - Locally saved progress
 * @property remote - Cloud saved progress
 */
internal data class DownloadChoiceHaveLocalAndRemotePositionsLocalUnavailable(
    val local: PositionAndTime,
    val remote: PositionAndTime
) : DownloadChoicePrompt()
