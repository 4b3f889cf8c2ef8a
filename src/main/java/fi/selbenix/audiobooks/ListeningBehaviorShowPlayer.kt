package fi.selbenix.audiobooks

/**
 * Listening behavior in which the user should be shown the player.
 *
 * @property position The position in which the player should be started.
 */
data class ListeningBehaviorShowPlayer(val position: Position) : ListeningBehavior()
