package fi.selbenix.audiobooks

/**
 * A prompt offering to play what is on the device or to download the rest first.
 */
sealed class DownloadChoicePrompt
