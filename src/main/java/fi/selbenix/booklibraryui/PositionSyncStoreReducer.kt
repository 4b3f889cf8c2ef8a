/*
 * Adapts PositionSyncReducerContext to the plain function type a reducer store takes. Each call
 * passes the current state and command straight to context.reduce and returns its new state
 * together with the effects to run.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.common.reducerstore.Effect

internal class PositionSyncStoreReducer(private val context: PositionSyncReducerContext) : (PositionSyncState, PositionSyncCommand) -> Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {

    override fun invoke(
        state: PositionSyncState,
        command: PositionSyncCommand
    ): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> = context.reduce(state, command)
}
