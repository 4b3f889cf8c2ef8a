/*
 * A reducer: reduce maps a state and a command to a new state plus effects, and does no I/O
 * itself. Network and store work is returned as effects whose results come back as commands. Start
 * reads the stored keys and registers the user. UpdateUser, UpdateWithStoredKeys and Refresh lead
 * to resolveDevice, which ends in UploadPositions. An upload moves positions from uploadList into
 * uploadingList, and they stay there until ClearUploadList.
 */
package fi.selbenix.booklibraryui.position

import android.os.SystemClock
import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.rxjava.schedulers.Schedulers
import java.util.concurrent.Executor

/**
 * The position sync's logic. The user is registered on Start; the device key is the one stored for
 * that user, else a new device is registered and its key stored. Positions recorded on this device
 * are uploaded at most every 30 s (PositionSyncDelay) and at once on UploadPositions; every upload
 * is followed by a read of the server's positions.
 */
class PositionSyncReducerContext(
    private val delay: PositionSyncDelay,
    private val localStore: PositionSyncLocalStore,
    callbackExecutor: Executor,
    private val syncNetworking: PositionSyncNetworking,
) {
    /**
     * Built once, so every network effect shares one scheduler over the executor.
     */
    private val callbackScheduler = Schedulers.from(callbackExecutor)
    // Uptime, as PositionSyncDelay's Handler schedules by it.
    private val clock = { SystemClock.uptimeMillis() }

    /**
     * On a repeated Start the stored keys are already loaded, so listOfNotNull drops that read and
     * only the user registration runs. ClearUserState keeps the keys, so a Start after it skips
     * the read too.
     */
    fun reduce(state: PositionSyncState, command: PositionSyncCommand): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> =
        when (command) {
            is Start -> state.copy(isStarted = true) to listOfNotNull(
                localStore.readStoredKeys().takeIf { state.storedDeviceKeys == null },
                network(syncNetworking.registerUser()),
            )
            is Refresh -> when {
                // Before Start, nothing is retried or uploaded.
                !state.isStarted -> state to emptyList()
                // With no user key yet, the user registration is sent again, whether the earlier
                // one failed or has not answered.
                state.userKey == null -> state to listOf(network(syncNetworking.registerUser()))
                else -> resolveDevice(state)
            }
            // The stored device keys stay: they are this device's, whoever logs in next.
            is ClearUserState -> PositionSyncState(storedDeviceKeys = state.storedDeviceKeys) to listOf(delay.deschedule())
            is UpdateWithStoredKeys -> resolveDevice(state.copy(storedDeviceKeys = command.deviceKeys))
            is UpdateUser -> when {
                // A registration answer that arrives before Start is dropped.
                !state.isStarted -> state to emptyList()
                // For the same user, as after a Start that registers again, the device key is kept
                // and only resolved. A different user clears the device key and the server state,
                // so a key is looked up or registered for the new user.
                command.userKey == state.userKey -> resolveDevice(state)
                else -> resolveDevice(state.copy(userKey = command.userKey, deviceKey = null, serverState = null))
            }
            is UpdateDevice -> state.userKey?.let { userKey ->
                state.copy(deviceKey = command.deviceKey, storedDeviceKeys = state.storedDeviceKeys.orEmpty() + (userKey to command.deviceKey)) to
                    listOf(localStore.saveDeviceKey(userKey, command.deviceKey), Effect.action(UploadPositions))
            } ?: (state to emptyList())
            is UpdateWithEpubPosition ->
                record(state, ServerContentId(command.contentId, MediaType.EPUB), Position(epub = command.epubPosition))
            is UpdateWithAudioPosition ->
                record(state, ServerContentId(command.contentId, MediaType.AUDIO), Position(audio = command.audioPosition))
            is UploadPositions -> {
                // Locals let the null checks smart-cast for the lambdas below.
                val userKey = state.userKey
                val deviceKey = state.deviceKey
                // Without a device the positions wait; UpdateDevice uploads them.
                if (!state.isStarted || userKey == null || deviceKey == null) {
                    state to emptyList()
                } else {
                    // A position already on its way up is not sent again.
                    val pending = state.uploadList.filter { (contentId, position) -> state.uploadingList[contentId] != position }
                    // Example: book A is uploading at 40% and is recorded again at 55%, so 55% is
                    // sent. Had it stayed at 40%, nothing would be sent for A.
                    val uploads = pending.map { (contentId, position) -> UploadablePosition(deviceKey, contentId, position, userKey) }
                    // A pending entry replaces any older in-flight value for the same content. The
                    // next record reads lastUploadTime to time its upload, and any scheduled
                    // delayed upload is descheduled because this upload takes its place.
                    state.copy(uploadingList = state.uploadingList + pending, lastUploadTime = clock()) to
                        listOf(delay.deschedule(), network(syncNetworking.uploadPositions(uploads)))
                }
            }
            // A position recorded again while the upload ran stays for the next upload.
            is ClearUploadList -> state.copy(
                uploadList = state.uploadList.filter { (contentId, position) -> state.uploadingList[contentId] != position },
                uploadingList = emptyMap(),
            ) to emptyList()
            is ReadFromServer -> {
                val userKey = state.userKey
                if (state.deviceKey == null || userKey == null) {
                    state to emptyList()
                } else {
                    // The stored ETag is passed along, so an unchanged list can come back as 304.
                    state to listOf(network(syncNetworking.readFromServer(userKey, state.serverState?.etag)))
                }
            }
            // A read that returns after the user was cleared is dropped.
            is UpdateWithServerState -> (if (state.deviceKey != null) state.copy(serverState = command.serverState) else state) to emptyList()
            is ReportError -> state to listOf(Effect { Log.warn("Position sync request failed", command.error) })
        }

    /**
     * With a device key, uploads and reads; else takes the key stored for the user, or registers a
     * device once both the user and the stored keys are known.
     */
    private fun resolveDevice(state: PositionSyncState): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> {
        // Locals let the null checks smart-cast below.
        val userKey = state.userKey
        val storedDeviceKeys = state.storedDeviceKeys
        return when {
            // A known device key goes straight to upload.
            state.deviceKey != null -> state to listOf(Effect.action(UploadPositions))
            // Waits here; UpdateUser or UpdateWithStoredKeys calls this again once the missing
            // piece arrives.
            userKey == null || storedDeviceKeys == null -> state to emptyList()
            else -> storedDeviceKeys[userKey]?.let { state.copy(deviceKey = it) to listOf(Effect.action<PositionSyncCommand>(UploadPositions)) }
                ?: (state to listOf(network(syncNetworking.registerDevice(userKey))))
        }
    }

    /**
     * A position equal to this device's latest is not uploaded again.
     */
    private fun record(state: PositionSyncState, contentId: ServerContentId, position: Position): Pair<PositionSyncState, List<Effect<PositionSyncCommand>>> =
        if (!state.isStarted || state.latestPositionOnThisDevice(contentId) == position) {
            // Before Start, or when the position is unchanged, nothing is queued and no upload is
            // scheduled.
            state to emptyList()
        } else {
            // Adding to the map replaces an older queued position for the same content, so only
            // the latest one is uploaded. scheduleUploadPositions gets lastUploadTime and the
            // clock to time the next upload.
            state.copy(uploadList = state.uploadList + (contentId to position)) to
                listOf(delay.scheduleUploadPositions(state.lastUploadTime, clock))
        }

    /**
     * Network results reach the store through the callback executor.
     */
    private fun network(effect: Effect<PositionSyncCommand>): Effect<PositionSyncCommand> = effect.receiveOn(callbackScheduler)
}
