/*
 * Adapts PositionSyncService to SyncedReadingPositionProvider. It signals when the server's EPUB
 * positions change and looks up the latest position for a guid through its uuid.
 */
package fi.selbenix.booklibraryui.controllers

import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.books.PositionMarker
import fi.selbenix.books.SyncedReadingPositionProvider
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.TimeUnit

public class EpubPositionProvider(private val syncService: PositionSyncService) : SyncedReadingPositionProvider {
    override val updatedObservable: Observable<Unit> = syncService
        .stateObservable
        .map { state -> state.serverState?.contentPositions?.positions?.filter { it.position.epub != null } ?: emptyList() }
        .distinctUntilChanged()
        // Deliver updates asynchronously on the UI thread
        .delay(1, TimeUnit.MILLISECONDS, Schedulers.from(ExecutorPool.uiExecutor))
        .map {}

    override fun latestReadingPositionOnOtherDevice(guid: Guid): PositionMarker? {
        // A guid without a uuid cannot be matched to synced data, so it yields null.
        val uuid = guid.uuid ?: return null
        return syncService.latestReadingPositionOnOtherDevice(uuid)
    }

    override fun latestReadingPositionOnThisDevice(guid: Guid): PositionMarker? {
        val uuid = guid.uuid ?: return null
        return syncService.latestReadingPositionOnThisDevice(uuid)
    }
}
