/*
 * A position-sync command that pairs a content UUID with an EPUB position.
 */
package fi.selbenix.booklibraryui.position

import java.util.UUID

data class UpdateWithEpubPosition(
    val contentId: UUID,
    val epubPosition: EpubPosition,
) : PositionSyncCommand()
