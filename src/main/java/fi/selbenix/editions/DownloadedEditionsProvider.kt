/*
 * Returns the ids of the downloaded editions synchronously, as an array.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * The editions downloaded and ready to be opened.
 */
interface DownloadedEditionsProvider {
    fun downloadedEditions(): Array<UUID>
}
