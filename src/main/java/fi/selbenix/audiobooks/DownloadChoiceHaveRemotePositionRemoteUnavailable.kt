package fi.selbenix.audiobooks

/**
 * Download choice prompt holding a remote playing position.
 *
 * @property remote - Cloud saved progress
 */
internal data class DownloadChoiceHaveRemotePositionRemoteUnavailable(
    val remote: PositionAndTime
) : DownloadChoicePrompt()
