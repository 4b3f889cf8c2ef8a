/*
 * Holds process-wide settings and builds DistributionServiceHelper instances from them. configure
 * must run first, because every field is lateinit and either factory method would otherwise throw
 * UninitializedPropertyAccessException. The public service uses the fixed service endpoint, the
 * current auth token and an etag from the caller. The content service uses the configured server
 * name, no token and the stored issues etag.
 */
package fi.selbenix.editions.internal.provider

import android.text.TextUtils

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

object DistributionServiceProvider : IDistributionServiceProvider {

    private lateinit var issuesEtagStore: IssuesEtagStore
    /**
     * This is read on every newPublicService call, so a changed token applies to the next helper
     * without calling configure again.
     */
    private lateinit var authProvider: () -> String?
    private lateinit var serverNameProvider: (() -> String?)
    private lateinit var downloadQueue: IUrlDownloadQueue
    private lateinit var serviceEndpoint: String
    private lateinit var contentEndpointTemplate: String
    private lateinit var versionPrefix: String
    private lateinit var editionsIssueListUrlProvider: (() -> String?)

    /**
     * A repeat call overwrites every field, and only helpers built afterwards use the new values.
     */
    fun configure(
        issuesEtagStore: IssuesEtagStore,
        authProvider: () -> String?,
        serverNameProvider: (() -> String?),
        downloadQueue: IUrlDownloadQueue,
        serviceEndpoint: String,
        contentEndpointTemplate: String = "https://appdata.vendor.example/dist/%s",
        versionPrefix: String = "v4/",
        editionsIssueListUrlProvider: (() -> String?)
    ) {
        this.issuesEtagStore = issuesEtagStore
        this.authProvider = authProvider
        this.serverNameProvider = serverNameProvider
        this.downloadQueue = downloadQueue
        this.serviceEndpoint = serviceEndpoint
        this.contentEndpointTemplate = contentEndpointTemplate
        this.versionPrefix = versionPrefix
        this.editionsIssueListUrlProvider = editionsIssueListUrlProvider
    }

    override fun newPublicService(etag: String?): DistributionServiceHelper {
        val token = authProvider.invoke()
        // An empty token is treated as no token at all
        val validToken = if (TextUtils.isEmpty(token)) {
            null
        } else {
            token
        }
        return DistributionServiceHelper(
            serviceEndpoint,
            downloadQueue,
            contentEndpointTemplate,
            versionPrefix,
            validToken,
            etag
        )
    }

    override fun newContentService(): DistributionServiceHelper {
        val etag = issuesEtagStore.getEtag()
        val serverName = serverNameProvider.invoke()
        val editionsIssueListUrl = editionsIssueListUrlProvider.invoke()
        // Either value on its own is enough. A null server name with a list URL passes, and the
        // call throws only when both are null.
        if (serverName == null && editionsIssueListUrl == null) {
            throw IllegalStateException("appconfig must contain a server name or a editions issue list url")
        }
        // The token is always null here whatever authProvider returns. The etag comes from
        // issuesEtagStore, not from a parameter.
        return DistributionServiceHelper(
            serverName,
            downloadQueue,
            contentEndpointTemplate,
            versionPrefix,
            null,
            etag,
            editionsIssueListUrlProvider.invoke()
        )
    }
}
