/*
 * Callbacks for one edition's download. Progress carries a fraction, a preparing flag and byte
 * counts, and the failure for missing entitlements may have no edition id.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * Follows one edition download from its start to one of its three endings.
 */
interface DownloadProgressListener {
    fun editionWillStartDownload(editionId: UUID)

    fun editionDownloadProgress(
        editionId: UUID,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long
    )

    fun editionDidDownload(editionId: UUID)

    fun editionDidFailDownload(editionId: UUID, exception: Exception?)

    fun editionDidFailWithNoEntitlements(editionId: UUID?)
}
