/*
 * Initial is the state before any read, and LoadStarted holds the Single of a read once it has
 * begun.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.rxjava.Single

/**
 * Where PositionSyncLocalStore is in reading its file.
 */
internal sealed class LoadState

internal object Initial : LoadState()

internal data class LoadStarted(val future: Single<StoredData>) : LoadState()
