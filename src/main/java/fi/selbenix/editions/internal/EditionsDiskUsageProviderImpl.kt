/*
 * Measures how much disk space downloaded editions take, off the main thread, and reports the byte
 * count back on the main thread. Both public methods resolve the issues cache directory inside the
 * background task and measure folder sizes there. They then post the result through
 * mainThreadExecutor. Each call delivers exactly one callback, and a missing directory or edition
 * reports 0.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : EditionsDiskUsageProvider {

    override fun diskUsageByDownloadedEdition(editionId: UUID, callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            // The storage option is read on every call, so a change of storage location takes
            // effect on the next measurement.
            val editionsIssuesDirectory = DataStorage.issuesCacheDir(context, storageLocationProvider())

            // downloaded editions
            if (editionsIssuesDirectory != null) {
                // The match is a substring test on the absolute path, so the first direct
                // subdirectory whose path contains the UUID text wins.
                val editionForId = onDiskEditionPaths(editionsIssuesDirectory).find { editionPath ->
                    editionPath.contains(editionId.toString())
                }

                if (editionForId != null) {
                    val size = Helpers.getFolderSize(File(editionForId))

                    mainThreadExecutor.execute {
                        callback(size)
                    }

                    // Leaving the task here stops the fallback below from posting a second
                    // callback with 0.
                    return@execute
                }
            }

            mainThreadExecutor.execute {
                callback(0)
            }
        }
    }

    override fun totalDiskUsageByDownloadedEditionsInBytes(callback: (Long) -> Unit) {
        backgroundExecutor.execute {
            val editionsIssuesDirectory = DataStorage.issuesCacheDir(context, storageLocationProvider())
            if (editionsIssuesDirectory != null) {
                val folderSize = Helpers.getFolderSize(editionsIssuesDirectory)
                mainThreadExecutor.execute {
                    callback(folderSize)
                }
            } else {
                mainThreadExecutor.execute {
                    callback(0)
                }
            }
        }
    }

    /**
     * Only direct subdirectories count and plain files are skipped; a null or nonexistent
     * directory gives an empty list, which makes the lookup report 0.
     */
    private fun onDiskEditionPaths(issuesDir: File?): List<String> {
        // Absolute paths of all edition folders inside the issues directory
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        }

        return issuesDir.listFiles()!!
            .filter { it.isDirectory }
            .map {
                it.absolutePath
            }
    }
}
