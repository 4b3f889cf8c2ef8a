/*
 * Reads the locally stored issues JSON on a background executor and reports the issues, with their
 * on-disk state, back through the main executor. A per-call parser subclass collects each non-null
 * parsed RemoteIssue into a list. Each one is then wrapped in a MaggioIssue, using two sets of
 * guids taken from the directory names in the issues cache directory. The JSON file location is
 * resolved once at construction, while the cache directory is resolved again on every load. Parse
 * or listing failures are turned into an empty list plus the exception.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import androidx.core.util.AtomicFile
import com.google.gson.stream.JsonReader
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import java.io.File
import java.util.Date
import java.util.concurrent.Executor

internal class AllIssuesLoader(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val issuesParsingErrorHandler: () -> Unit
) {
    /**
     * Computed once from the storage option current at construction, so a later change of storage
     * location does not move this file for the loader.
     */
    private val issuesJsonFile: File? = DataStorage.issuesJsonFile(context, storageLocationProvider())

    fun loadIssues(result: (List<MaggioIssue>, Exception?) -> Unit) {
        val remoteIssues = mutableListOf<RemoteIssue>()
        // The list and parser are new for each call, so concurrent loads do not share collected
        // issues.
        val parser = object : IssuesJsonStreamParser(IssueResourceSelector.from(context)) {
            override fun onRemoteIssue(reader: JsonReader?, parsedIssue: RemoteIssue?) {
                parsedIssue?.let { remoteIssues.add(it) }
            }
        }
        backgroundExecutor.execute {
            val issuesCacheDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
            var error: Exception? = null
            // Without an issues json file an empty issue set is reported
            val issues: List<MaggioIssue> = if (issuesJsonFile == null || !issuesJsonFile.exists()) {
                emptyList()
            } else {
                val file = AtomicFile(issuesJsonFile)
                val startTime = System.currentTimeMillis()
                try {
                    // Any exception from parsing, directory listing or mapping lands in the catch,
                    // which invokes the error handler and yields an empty list.
                    parser.parse(file.openRead())
                    val readyToBeDisplayedGuids = onDiskIssueGuids(
                        issuesDir = issuesCacheDir
                    )
                    val readyToBePreparedForPresentationGuids = readyToBePreparedForPresentationGuids(
                        issuesDir = issuesCacheDir
                    )
                    // With directories a/ and b/ in the cache dir, where only b contains the
                    // marker file, issue "a" is displayable only, while issue "b" is both
                    // displayable and ready to be prepared.
                    remoteIssues.map { remoteIssue ->
                        val isIssueReadyToBeDisplayed = readyToBeDisplayedGuids.contains(remoteIssue.guid)
                        val isIssueReadyToBePreparedForPresentation = readyToBePreparedForPresentationGuids.contains(remoteIssue.guid)
                        // For displayable issues, the date is the last-modified time of the
                        // issue's guid directory.
                        val fileDate = if (isIssueReadyToBeDisplayed) Date(File(
                            issuesCacheDir,
                            remoteIssue.guid
                        ).lastModified()) else null
                        MaggioIssue(
                            remoteIssue,
                            isReadyToBeDisplayed = isIssueReadyToBeDisplayed,
                            isReadyToBePreparedForPresentation = isIssueReadyToBePreparedForPresentation,
                            fileDate = fileDate
                        )
                    }
                } catch (ex: Exception) {
                    Log.debug("Error parsing issues: $ex")
                    issuesParsingErrorHandler()
                    error = ex
                    emptyList()
                }.also {
                    val timeSpent = System.currentTimeMillis() - startTime
                    Log.debug(
                        object : Log.LogMessage {
                            override fun message(): String {
                                return "Parsing duration: ${timeSpent / 1000.0} seconds"
                            }
                        }
                    )
                }
            }
            // Delivered on the main executor in every case; error stays null when there is no JSON
            // file or parsing succeeded.
            mainExecutor.execute { result(issues, error) }
        }
    }

    private fun onDiskIssueGuids(issuesDir: File?): List<String> {
        return if (issuesDir == null || !issuesDir.exists()) {
            emptyList()
        } else {
            // Every subdirectory name counts as a guid of an issue present on disk.
            issuesDir.listFiles().filter { it.isDirectory }.map { it.name }
        }
    }

    private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
        return if (issuesDir == null || !issuesDir.exists()) {
            emptyList()
        } else {
            // Only subdirectories holding a file named readyToBePreparedForPresentation qualify.
            issuesDir.listFiles().filter { it.isDirectory && File(it, "readyToBePreparedForPresentation").exists()}.map { it.name }
        }
    }
}
