package fi.selbenix.audiobooks

/**
 * Nothing is known of the book's contents, so the position can be neither played nor measured.
 */
object PositionPlaybackNotAvailable : PositionPlaybackInfo()
