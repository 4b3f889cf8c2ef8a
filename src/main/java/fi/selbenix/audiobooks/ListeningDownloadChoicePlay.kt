/*
 * Marks the play choice and carries the position to play from.
 */
package fi.selbenix.audiobooks

data class ListeningDownloadChoicePlay(val position: Position) : ListeningDownloadChoice()
