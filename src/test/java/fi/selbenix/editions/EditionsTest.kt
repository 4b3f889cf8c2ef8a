/*
 * Drives the Editions API end to end under Robolectric against StubServer. The appconfig URL
 * preference points at the server, so Editions reads /<appId>/appconfig.json from it. setUp builds
 * an Editions for "editions" with a token provider that never has a token and an analytics
 * listener that collects events. Tests go through initialize(), updateFeed and download(), each
 * waiting on the main looper for its asynchronous result. The server's request log shows which
 * paths and headers were sent.
 */
package fi.selbenix.editions

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.MaggioReaderActivity
import fi.selbenix.testing.awaitMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class EditionsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = StubServer(File("stubs/server/data"))
    private val events = mutableListOf<AnalyticsEvent>()
    private lateinit var editions: Editions

    /**
     * These ids match the stub data: free needs no entitlement, paid does, addedByDiff appears
     * only through org1's diff, and secondOrg comes from org2.
     */
    private val free = UUID.fromString("aa000000-0000-4000-8000-000000000001")
    private val paid = UUID.fromString("bb000000-0000-4000-8000-000000000002")
    private val addedByDiff = UUID.fromString("cc000000-0000-4000-8000-000000000003")
    private val secondOrg = UUID.fromString("dd000000-0000-4000-8000-000000000004")

    /** Records the listener's calls in order, and whether the download ended. */
    private class Progress : DownloadProgressListener {
        // calls keeps the callbacks in order. Any of the three ending callbacks sets ended, which
        // download() waits on.
        val calls = mutableListOf<String>()
        var ended = false

        override fun editionWillStartDownload(editionId: UUID) {
            calls += "start"
        }

        override fun editionDownloadProgress(editionId: UUID, progress: Float, isBeingPreparedForPresentation: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {
            calls += "progress $progress $downloadedBytes/$expectedTotalBytes preparing=$isBeingPreparedForPresentation"
        }

        override fun editionDidDownload(editionId: UUID) {
            calls += "downloaded"
            ended = true
        }

        override fun editionDidFailDownload(editionId: UUID, exception: Exception?) {
            calls += "failed"
            ended = true
        }

        override fun editionDidFailWithNoEntitlements(editionId: UUID?) {
            calls += "no entitlements"
            ended = true
        }
    }

    @Before
    fun setUp() {
        // commit writes synchronously, so the URL is stored before makeEditions builds Editions.
        // {package} becomes the app id.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(UrlProvider.APPCONFIG_URL_SETTING, server.baseUrl + "/{package}/appconfig.json").commit()
        makeEditions("editions")
    }

    /** Makes editions for the appconfig at /appId/appconfig.json. */
    private fun makeEditions(appId: String) {
        // Editions allows one instance per process; each test makes its own.
        IssueCatalogHolder::class.java.getDeclaredField("issueCatalog").apply { isAccessible = true }.set(null, null)
        // Both holders are reset so that another Editions can be made in the same process.
        DistEntitlementsProviderHolder.distEntitlementsProvider = null
        val tokenProvider = object : TokenProvider {
            // Completes at once with null and reports no token. Paid editions can then only rely
            // on the appconfig's authorization blob.
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
            override val hasToken = false
        }
        val listener = object : AnalyticsListener {
            override fun onAnalyticsEvent(event: AnalyticsEvent) {
                events += event
            }
        }
        editions = Editions(appId, tokenProvider, listener, context)
    }

    @After
    fun tearDown() {
        // Only the server is closed; the Editions instance is left to the next test's reset.
        server.close()
    }

    @Test
    fun initializeReadsTheAppconfigAndLoadsEntitlements() {
        initialize()

        // The stub appconfig's server name is the server's own base URL followed by
        // /dist/editions.
        assertEquals(server.baseUrl + "/dist/editions", AppconfigHolder.appconfig?.serverName)
        assertTrue(Maggio.getInstance().crosswordsEnabled)
        // The entitlements file can appear after initialize has reported, so the test waits for it
        // before checking the request log.
        awaitMain { File(context.filesDir, "issues_authorization.json").exists() }
        assertTrue(server.requests().any { it.path == "/dist/editions/v4/issues_authorization.json" })
    }

    @Test
    fun catalogSyncsInFullThenByDiff() {
        initialize()
        // The first sync fetches both orgs' full catalogs, giving free and paid from org1 and
        // secondOrg from org2.
        editions.updateFeed {}
        awaitMain { allEditions() == setOf(free, paid, secondOrg) }

        // org1 answers with a diff adding one issue and removing one; org2 is unchanged (304).
        editions.updateFeed {}
        awaitMain { allEditions() == setOf(addedByDiff, free, secondOrg) }

        assertTrue(server.requests().any { it.path == "/editions/org1/diff/h1" })
        // The repeated org2 request carries If-None-Match, which is how the server can answer 304.
        assertTrue(server.requests().last { it.path == "/editions/org2/" }.headers.containsKey("if-none-match"))

        // org1 has no diff from h2 (404): its full catalog is fetched again.
        editions.updateFeed {}
        awaitMain { allEditions() == setOf(free, paid, secondOrg) }
    }

    @Test
    fun issueListSyncEndsAsSuccessAlsoWhenUnchanged() {
        // This appconfig names one issue list url and no editions orgs.
        makeEditions("editions-list")
        // Collects EXTRA_SYNC_SUCCESS from each sync-end broadcast. The receiver is registered
        // before initialize so that no broadcast is missed.
        val syncs = mutableListOf<Boolean>()
        LocalBroadcastManager.getInstance(context).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                syncs += intent.getBooleanExtra(SyncBroadcaster.EXTRA_SYNC_SUCCESS, false)
            }
        }, IntentFilter(SyncBroadcaster.ACTION_SYNC_END))
        initialize()

        editions.updateFeed {}
        awaitMain { syncs.size == 1 }
        editions.updateFeed {} // 304
        awaitMain { syncs.size == 2 }

        // The unchanged (304) sync is reported as a success, like the first one.
        assertEquals(listOf(true, true), syncs)
    }

    @Test
    fun freeEditionDownloadsWithProgress() {
        val progress = download(free)

        // The expected byte count is the size of the stub content file. Progress must reach 1.0
        // with downloaded equal to expected, once while downloading and once while preparing for
        // presentation.
        val size = File("stubs/server/data/editions/content/$free.json").length()
        assertEquals("start", progress.calls.first())
        assertTrue(progress.calls.contains("progress 1.0 $size/$size preparing=false"))
        assertTrue(progress.calls.contains("progress 1.0 $size/$size preparing=true"))
        assertEquals("downloaded", progress.calls.last())
        assertEquals(listOf(free), editions.downloadedEditionsProvider.downloadedEditions().toList())
        // The free edition's metadata is fetched without an Authorization header.
        assertNull(server.requests().first { it.path == "/editions/metadata/$free.json" }.headers["authorization"])
    }

    @Test
    fun openedEditionShowsTheReaderWhosePageEventsReachTheListener() {
        download(free)
        val library = Robolectric.buildActivity(Activity::class.java).setup().get()
        var opened = false
        var error: OpenError? = null

        // The callback gets null on success. opened is set either way, so a failure still ends the
        // wait.
        editions.editionPresenter.openEdition(free, library) { error = it; opened = true }
        awaitMain { opened }

        assertNull(error)
        // Robolectric only records the started intent, so the reader is built from it to drive its
        // pages.
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(MaggioReaderActivity::class.java.name, intent.component?.className)
        val reader = Robolectric.buildActivity(MaggioReaderActivity::class.java, intent).setup()
        // Opening reports page 1 of 3, and showPage(1) reports page 2: showPage counts from 0
        // while the events count from 1. The destroy event carries no page numbers, hence
        // null/null.
        reader.get().showPage(1)
        reader.pause().stop().destroy()

        assertEquals(
            listOf(
                "EVENT_DID_NAVIGATE_TO_PAGE $free 1/3",
                "EVENT_DID_NAVIGATE_TO_PAGE $free 2/3",
                "EVENT_DID_DESTROY_READING_ACTIVITY $free null/null",
            ),
            events.map { "${it.name} ${it.parameters["IssueGuid"]} ${it.parameters["IssuePageNumber"]}/${it.parameters["IssuePageCount"]}" }
        )
    }

    @Test
    fun deletedEditionLeavesTheDisk() {
        download(free)
        var deleted = false

        editions.downloadedEditionsManager.deleteEdition(free) { deleted = true }
        awaitMain { deleted }

        assertEquals(0, editions.downloadedEditionsProvider.downloadedEditions().size)
        // A downloaded edition lives under issues/<id> in filesDir, and deletion removes that
        // directory.
        assertFalse(File(context.filesDir, "issues/$free").exists())
    }

    @Test
    fun paidEditionIsRefusedWithoutEntitlements() {
        val progress = download(paid)

        assertEquals("no entitlements", progress.calls.last())
        // A second try is refused too, not handed the first one's ended download.
        val again = Progress()
        editions.editionPresenter.downloadEdition(paid, again)
        // The second try must also end with a refusal within 5 seconds.
        awaitMain(5_000) { again.ended }
        assertEquals("no entitlements", again.calls.last())
        assertEquals(0, editions.downloadedEditionsProvider.downloadedEditions().size)
        // No content request was sent, so the refusal comes before any content download.
        assertTrue(server.requests().none { it.path.startsWith("/editions/content/") })
    }

    @Test
    fun paidEditionFailsWithNoWayToAuthorize() {
        // This appconfig has no server name, so there is no authorization blob; nor is there a token.
        makeEditions("editions-list")

        val progress = download(paid)

        // Without a blob or a token the download ends as a failure, not as a missing entitlement.
        assertEquals("failed", progress.calls.last())
    }

    @Test
    fun paidEditionDownloadsOnceGranted() {
        // The grant makes the server treat paid as entitled for this test.
        server.grant(paid.toString())

        val progress = download(paid)

        assertEquals("downloaded", progress.calls.last())
        // The metadata request sends the authorization blob from the server, with the "Blob"
        // scheme.
        assertEquals("Blob stub-authorization", server.requests().first { it.path == "/editions/metadata/$paid.json" }.headers["authorization"])
    }

    @Test
    fun diskUsageOpenIntentDeleteAllAndCancel() {
        download(free)
        var editionBytes = -1L
        var totalBytes = -1L
        editions.editionsDiskUsageProvider.diskUsageByDownloadedEdition(free) { editionBytes = it }
        editions.editionsDiskUsageProvider.totalDiskUsageByDownloadedEditionsInBytes { totalBytes = it }
        awaitMain { editionBytes >= 0 && totalBytes >= 0 }
        // Sum of every file under the edition's directory. Since it is the only downloaded
        // edition, the per-edition and total figures must both equal it.
        val onDisk = File(context.filesDir, "issues/$free").walk().filter { it.isFile }.sumOf { it.length() }
        assertTrue(onDisk > 0)
        assertEquals(onDisk, editionBytes)
        assertEquals(onDisk, totalBytes)

        var intent: Intent? = null
        editions.editionPresenter.getOpenEditionIntent(free) { readyIntent, _ -> intent = readyIntent }
        awaitMain { intent != null }
        assertEquals(MaggioReaderActivity::class.java.name, intent!!.component?.className)

        val deleted = mutableListOf<UUID>()
        var done = false
        // The first lambda gets each deleted id and the second runs once at the end. The wait also
        // covers the directory actually leaving the disk.
        editions.downloadedEditionsManager.deleteAllDownloadedEditions({ deleted += it }) { done = true }
        awaitMain { done && !File(context.filesDir, "issues/$free").exists() }
        assertEquals(listOf(free), deleted)
        assertEquals(0, editions.downloadedEditionsProvider.downloadedEditions().size)

        val progress = Progress()
        // The download is cancelled right after starting. Its metadata request is the second one
        // overall, and after a pause for any late work the content was still requested only once,
        // by the first download, and nothing is stored.
        editions.editionPresenter.downloadEdition(free, progress)!!.cancel()
        awaitMain { server.requests().count { it.path == "/editions/metadata/$free.json" } == 2 }
        Thread.sleep(500)
        awaitMain { true }
        assertEquals(0, editions.downloadedEditionsProvider.downloadedEditions().size)
        assertEquals(1, server.requests().count { it.path == "/editions/content/$free.json" })
    }

    private fun initialize() {
        var result: Boolean? = null
        editions.initialize { result = it }
        awaitMain { result != null }
        assertEquals(true, result)
    }

    /**
     * Returns whatever the callback has set by the time allEditions returns, possibly the empty
     * set. Callers poll it inside awaitMain.
     */
    private fun allEditions(): Set<UUID> {
        var editionIds = emptySet<UUID>()
        editions.editionProvider.allEditions { editionIds = it.toSet() }
        return editionIds
    }

    /**
     * Initializes, syncs the catalog until the edition is listed, then downloads it and waits for
     * any ending callback. It returns the recorded calls whether the download succeeded, failed or
     * was refused.
     */
    private fun download(editionId: UUID): Progress {
        initialize()
        editions.updateFeed {}
        awaitMain { editionId in allEditions() }
        val progress = Progress()
        editions.editionPresenter.downloadEdition(editionId, progress)
        awaitMain { progress.ended }
        return progress
    }
}
