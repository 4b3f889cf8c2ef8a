package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

/*
* Provider class to support multiple feeds. It creates an underlying SingleListProvider for each feed and merges their issues into a single issues.json file.
*/ 
internal class MultiListProvider(
    val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesJsonFileFactory: () -> File?,
    private val issuesOrgJsonFileFactory: (String) -> File?

) : EditionsProvider {

    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        // Each update builds fresh per-feed providers, which write their own issues files through
        // issuesOrgJsonFileFactory.
        val providers = urlList.map {
            SingleListProvider(it, downloadQueue, issuesEtagStore, issuesHashStore, backgroundExecutor, issuesOrgJsonFileFactory)
        }

        // Any failing feed fails the zip, so the whole update reports an error.
        val singles = providers.map { it.update() }

        Single.zip(singles) { results ->

            //Is there any from queues with new content
            var needsUpdate: Boolean = results.contains(true)

            // The combined etag is the per-feed etags joined with "_"
            val etagIds = urlList.map { urlToId(it) }
            // Feeds with no stored etag are left out, so etags "a" and "b" give the combined etag
            // "a_b".
            val etags = etagIds.mapNotNull { issuesEtagStore.etagForFeedId(it) }
            val etag = etags.joinToString("_")

            if (issuesEtagStore.etag != etag) {
                needsUpdate = true
            } else if (issuesEtagStore.etag.isNullOrEmpty()) {
                needsUpdate = true
            }

            if (needsUpdate) {
                consolidateEditionsFeed().success {
                    // Store the combined etag only after the merged feed has been saved
                    issuesEtagStore.etag = etag
                    subject.onSuccess(true)

                }.error {
                    // if we error here, clear etag and return error,
                    // this ensures we get calls to update later on if errors happened
                    issuesEtagStore.etag = null
                    subject.onError(it)
                }
            } else {
                subject.onSuccess(false)
            }
        }.error {
            subject.onError(it)
        }

        return subject
    }

    internal fun consolidateEditionsFeed(): Single<Unit> {
        val single = SingleSubject.create<Unit>()
        // The merge runs on the background executor, so results are signalled from that thread.
        backgroundExecutor.execute {
            try {
                //Merge each feed separately
                val allIssues = JSONArray()
                val urlIds = urlList.map { urlToId(it) }

                for (urlId in urlIds) {
                    val json = issuesOrgJsonFileFactory(urlId)?.let {
                        Helpers.loadJsonObject(it)
                    }
                    // A missing feed file is skipped, but a file without an "issues" array throws
                    // and fails the merge.
                    val feedIssues = json?.getJSONArray("issues")
                    // Issues are appended in urlList order and duplicates are kept.
                    feedIssues?.let { append(allIssues, it) }
                }

                //Feed Database (Issues.json) contains only content of file 
                //where there's something like { "issues" : [ {},{},.. ] }
                val output = JSONObject()
                output.put("issues", allIssues)

                issuesJsonFileFactory()?.let {
                    if (Helpers.saveStringToDisk(it, output.toString())) {
                        single.onSuccess(Unit)
                    } else {
                        single.onError(Exception("Unable to save merged issues to json file"))
                    }
                } ?: single.onError(Exception("Unable to access issues json file"))
            } catch (ex: Exception) {
                single.onError(ex)
            }
        }
        return single
    }
}
