/*
 * Turns each public call into a command for the ReducerStore and, from construction on, sends
 * every event from PositionEventBridge there too, so the store's reducer is the one place where
 * position state changes. The four position getters read the store's current state at call time
 * rather than subscribing. Each getter keys the book by its uuid plus EPUB or AUDIO and returns
 * that format's part. Screens that must follow changes subscribe to stateObservable instead.
 */
package fi.selbenix.booklibraryui.position

import fi.selbenix.audiobooks.Position as AudiobookPosition
import fi.selbenix.books.PositionMarker
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.rxjava.Observable
import java.net.URL
import java.util.UUID

/**
 * Syncs reading and listening positions between the user's devices, through a ReducerStore run by
 * PositionSyncReducerContext. Call on the main thread. updateUrl points the networking at a new
 * sync URL.
 */
class PositionSyncService(
    eventBridge: PositionEventBridge,
    private val store: ReducerStore<PositionSyncState, PositionSyncCommand>,
    val updateUrl: (URL) -> Unit,
) {
    /**
     * The current state on subscription, then each new one.
     */
    val stateObservable: Observable<PositionSyncState> =
        Observable.defer { store.valueObservable.map { it.new }.startWith(store.currentValue) }

    init {
        // Each event the bridge delivers is passed on to the store unchanged, as a command.
        eventBridge.connect { store.send(it) }
    }

    fun start() = store.send(Start)

    fun refresh() = store.send(Refresh)

    /**
     * Sends the same Refresh command as refresh().
     */
    fun sync() = store.send(Refresh)

    fun uploadPositions() = store.send(UploadPositions)

    fun clearUserState() = store.send(ClearUserState)

    fun latestReadingPositionOnOtherDevice(uuid: UUID): PositionMarker? =
        store.currentValue.latestPositionOnOtherDevice(ServerContentId(uuid, MediaType.EPUB))?.epub?.positionMarker

    fun latestReadingPositionOnThisDevice(uuid: UUID): PositionMarker? =
        store.currentValue.latestPositionOnThisDevice(ServerContentId(uuid, MediaType.EPUB))?.epub?.positionMarker

    fun latestAudioPositionOnOtherDevice(uuid: UUID): AudiobookPosition? =
        store.currentValue.latestPositionOnOtherDevice(ServerContentId(uuid, MediaType.AUDIO))?.audio?.audiobookPosition

    fun latestAudioPositionOnThisDevice(uuid: UUID): AudiobookPosition? =
        store.currentValue.latestPositionOnThisDevice(ServerContentId(uuid, MediaType.AUDIO))?.audio?.audiobookPosition
}
