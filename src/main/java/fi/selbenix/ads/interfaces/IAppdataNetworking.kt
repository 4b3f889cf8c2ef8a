/*
 * Combines download creation and queuing with an HTTP client that is delivered asynchronously.
 */
package fi.selbenix.ads.interfaces

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.okhttp3.OkHttpClient
import fi.selbenix.rxjava.Single

/**
 * The ad SDK's networking, shared with the app: a download factory and queue, and its HTTP client.
 */
interface IAppdataNetworking : UrlDownloadFactory, IUrlDownloadQueue {
    /**
     * This is a Single, so callers subscribe to it to get the client instead of reading it
     * directly.
     */
    val appdataHttpClient: Single<OkHttpClient>
}
