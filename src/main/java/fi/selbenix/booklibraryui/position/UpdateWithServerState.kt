/*
 * A position-sync command that wraps a single server state value.
 */
package fi.selbenix.booklibraryui.position

data class UpdateWithServerState(val serverState: ServerState) : PositionSyncCommand()
