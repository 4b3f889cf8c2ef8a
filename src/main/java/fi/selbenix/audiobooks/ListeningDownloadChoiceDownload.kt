package fi.selbenix.audiobooks

/**
 * Choice to download the audiobook before playing.
 */
object ListeningDownloadChoiceDownload : ListeningDownloadChoice()
