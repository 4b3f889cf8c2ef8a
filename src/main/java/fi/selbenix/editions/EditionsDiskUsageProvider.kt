/*
 * Both sizes are delivered through callbacks: one edition's usage, or all downloaded editions'
 * usage together.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * Disk space taken by downloaded editions, in bytes.
 */
interface EditionsDiskUsageProvider {
    fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit)

    fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit)
}
