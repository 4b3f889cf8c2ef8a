package fi.selbenix.audiobooks

/**
 * The user's answer to a download choice prompt.
 */
sealed class ListeningDownloadChoice
