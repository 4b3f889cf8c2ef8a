package fi.selbenix.audiobooks

/**
 * What opening an audiobook should do: show the player, or ask the user first.
 */
sealed class ListeningBehavior
