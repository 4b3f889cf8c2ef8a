/*
 * Prompt variant carrying both a local and a remote PositionAndTime.
 */
package fi.selbenix.audiobooks

data class DownloadChoiceHaveLocalAndRemotePositionsBothUnavailable(
    val local: PositionAndTime,
    val remote: PositionAndTime
) : DownloadChoicePrompt()
