/*
 * A position-sync command that pairs a content UUID with an audio position.
 */
package fi.selbenix.booklibraryui.position

import java.util.UUID

data class UpdateWithAudioPosition(
    val contentId: UUID,
    val audioPosition: AudioPosition,
) : PositionSyncCommand()
