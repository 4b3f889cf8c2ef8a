package fi.selbenix.booklibraryui.position

/**
 * What the position sync reducer acts on: the service's requests, and the results of its effects.
 */
sealed class PositionSyncCommand

/**
 * Registers the user (again, after a login) and reads the stored device keys.
 */
object Start : PositionSyncCommand()

/**
 * Retries a registration that failed, else uploads and reads the positions.
 */
object Refresh : PositionSyncCommand()

/**
 * Forgets the user, the device and the positions, until the next Start.
 */
object ClearUserState : PositionSyncCommand()

/**
 * Uploads the positions waiting for upload, then reads the server's.
 */
object UploadPositions : PositionSyncCommand()

/**
 * Drops the positions that the last upload sent.
 */
object ClearUploadList : PositionSyncCommand()

/**
 * Reads the user's positions from the server.
 */
object ReadFromServer : PositionSyncCommand()

/**
 * A failed request; only logged.
 */
data class ReportError(val error: Throwable) : PositionSyncCommand()
