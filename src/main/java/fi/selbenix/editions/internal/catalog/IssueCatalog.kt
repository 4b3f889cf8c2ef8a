/*
 * Keeps an in-memory catalog of issues loaded through AllIssuesLoader, indexed by UUID and by
 * product tag. updateIssues replaces the whole catalog after a successful load, while
 * updateOnDiskStateForIssue changes single issues in place. Both paths then notify the registered
 * listeners. Queries read the last successful load and return empty results until one has arrived.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.editions.internal.io.AllIssuesLoader
import java.util.Date
import java.util.UUID

class IssueCatalog internal constructor(private val allIssuesLoader: AllIssuesLoader) {

    private var loadedIssues: List<MaggioIssue>? = null
    private var issues = mutableMapOf<UUID, MaggioIssue>()
    /**
     * Rebuilt from loadedIssues on each successful load, with one entry per distinct product tag.
     */
    private var issuesByProduct = mutableMapOf<String, Array<UUID>>()

    private val listeners = mutableSetOf<Listener>()

    @JvmOverloads
    fun updateIssues(completion: ((Boolean) -> Unit)? = null) {
        Assertions.assertMainThread()

        // Runs after every load, success or failure, so listeners get onCatalogUpdated even when
        // the previous catalog was kept.
        val errorHandler = { throwable: Throwable? ->
            if (throwable != null) {
                completion?.invoke(false)
            } else {
                completion?.invoke(true)
            }
            notifyListenersCatalogUpdated()
        }

        allIssuesLoader.loadIssues { issues, exception ->
            if (exception == null) {
                loadedIssues = issues
                // Both indexes are cleared before refilling, so issues missing from the new load
                // drop out.
                this.issues.clear()
                this.issuesByProduct.clear()
                loadedIssues?.forEach {
                    this.issues[it.uuid] = it
                }

                allProductTags().forEach { productTag ->
                    this.issuesByProduct[productTag] = loadedIssues?.filter { it.productTag == productTag }?.map { it.uuid }?.toTypedArray() ?: emptyArray()
                }
            }
            errorHandler.invoke(exception)
        }
    }

    fun updateOnDiskStateForIssue(issueId: UUID, isOnDisk: Boolean, isReadyToBePreparedForPresentation: Boolean, downloadDate: Date?) {
        // An unknown issueId changes nothing, but listeners are still notified.
        val issue = issues[issueId]
        val hadDownloadTime = issue?.downloadDate != null
        issue?.onDisk = isOnDisk
        // A download date is set only when none was recorded, and null always clears it: with an
        // existing date D, passing a new date keeps D, while passing null removes it.
        if ((!hadDownloadTime && downloadDate != null) || downloadDate == null) {
            issue?.downloadDate = downloadDate
        }
        issue?.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
        notifyListenersIssuesInformationUpdated()
    }

    fun allIssues() = loadedIssues ?: emptyList()
    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> {
        return loadedIssues?.filter(predicate)?.toTypedArray() ?: emptyArray()
    }
    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        return loadedIssues?.filter { it.productTag == productTag }
                ?.sortedByDescending { it.publishDate }?.firstOrNull()
    }

    fun allProductTags(): List<String> {
        val productTags = loadedIssues?.map { it.productTag }?.toSet()?.toList()
        return productTags ?: emptyList()
    }

    fun issue(issueId: UUID) = issues[issueId]

    fun issuesForProduct(productTag: String) = issuesByProduct[productTag] ?: emptyArray()

    fun allIssueUuids() = allIssues().map { it.uuid }.toTypedArray()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyListenersCatalogUpdated() {
        // Iterates a copy so a listener may add or remove listeners during the callback.
        listeners.toSet().forEach { it.onCatalogUpdated() }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        listeners.toSet().forEach { it.onIssuesInformationUpdated() }
    }

    interface Listener {
        fun onCatalogUpdated()
        fun onIssuesInformationUpdated()
    }
}
