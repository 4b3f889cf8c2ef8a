/*
 * Expands an issue-list URL template once per configured org and passes the URLs to a
 * MultiListProvider. Its update is shared, so concurrent callers get the same Single until that
 * Single completes. Top-level helpers hash a URL into an id and append JSON objects from one array
 * to another.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.always
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single

import org.json.JSONArray

import fi.selbenix.common.Helpers

import java.util.concurrent.Executor

internal class EditionsListProvider(
    val context: Context,
    private val editionsIssueListUrlTemplate: String,
    private val editionOrgs: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption
) : EditionsProvider {

    private val provider: EditionsProvider
    private var single: Single<Boolean>? = null

    init {
        // The error is only logged. Construction continues, and the provider is built with an
        // empty URL list.
        if (editionOrgs.isEmpty()) {
            Log.error("'editions_orgs' can't be empty")
        }

        // Every {{org}} occurrence is replaced. For example, template "list-{{org}}.json" with org
        // "north" gives "list-north.json".
        val editionListUrls = editionOrgs.map {
            editionsIssueListUrlTemplate.replace("{{org}}", it)
        }

        // The two lambdas resolve the combined issues file and a per-id file. They read
        // storageLocationProvider on each call, so a changed storage option applies to later
        // lookups.
        provider = MultiListProvider(
            editionListUrls,
            downloadQueue = downloadQueue,
            issuesEtagStore = issuesEtagStore,
            issuesHashStore = issuesHashStore,
            backgroundExecutor = backgroundExecutor,
            { DataStorage.issuesJsonFile(context, storageLocationProvider()) },
            { id -> DataStorage.issuesJsonFile(context, id, storageLocationProvider()) }
        )
    }

    @Synchronized
    override fun update(): Single<Boolean> {
        // Reuse the update in progress until it finishes
        single?.also { return it }

        val provided = provider.update()
        this.single = provided
        // Clears the cached single so the next update starts a new request; set first, as an
        // update that has already finished clears it at once.
        provided.always { _, _ ->
            synchronized(this) { this.single = null }
        }

        return provided
    }

}

/**
 * The same URL always yields the same id, because the id is a hash of the full URL string.
 */
internal fun urlToId(url: String): String = Helpers.sha256Hash(url)

/**
 * Copies each element of itemsToAdd onto the end of jsonArray in order. An element that is not a
 * JSONObject makes getJSONObject throw.
 */
internal fun append(jsonArray: JSONArray, itemsToAdd: JSONArray) {
    val count = itemsToAdd.length()
    var i = 0
    while (i < count) {
        val jsonObject = itemsToAdd.getJSONObject(i)
        jsonArray.put(jsonObject)
        i++
    }
}
