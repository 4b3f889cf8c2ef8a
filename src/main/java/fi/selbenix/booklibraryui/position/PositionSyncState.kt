/*
 * Keeps the sync state as an immutable value and answers, per content id, where this device or
 * another one left off. Positions waiting for upload win over server ones for this device, and
 * they hide other devices' positions. For example, with server entries from device A at time 5 and
 * from this device at time 9, latestPositionOnOtherDevice gives null, since the newest entry is
 * this device's.
 */
package fi.selbenix.booklibraryui.position

/**
 * The position sync's state. storedDeviceKeys stays null until the local store has been read;
 * uploadList holds the positions recorded on this device and not yet accepted by the server, and
 * uploadingList those that the running upload sends.
 */
data class PositionSyncState(
    val isStarted: Boolean = false,
    val storedDeviceKeys: Map<String, String>? = null,
    val userKey: String? = null,
    val deviceKey: String? = null,
    val serverState: ServerState? = null,
    val uploadList: Map<ServerContentId, Position> = emptyMap(),
    val uploadingList: Map<ServerContentId, Position> = emptyMap(),
    val lastUploadTime: Long? = null,
) {
    /**
     * One waiting for upload, else this device's newest on the server.
     */
    fun latestPositionOnThisDevice(contentId: ServerContentId): Position? =
        uploadList[contentId] ?: latestServerPosition(contentId) { it.deviceKey == deviceKey }?.position

    /**
     * Another device's position while it is the newest on the server and this device has none
     * waiting for upload.
     */
    fun latestPositionOnOtherDevice(contentId: ServerContentId): Position? =
        latestServerPosition(contentId) { true }
            ?.takeIf { it.deviceKey != deviceKey && contentId !in uploadList }
            ?.position

    /**
     * Null with no server state or no match; otherwise the newest by updatedAt, and on a tie the
     * earlier list entry wins.
     */
    private fun latestServerPosition(contentId: ServerContentId, predicate: (ContentPosition) -> Boolean): ContentPosition? =
        serverState?.contentPositions?.positions
            ?.filter { it.contentId == contentId && predicate(it) }
            ?.maxByOrNull { it.updatedAt }
}
