/*
 * Configures the URL provider for the app id, then builds one appconfig download over the given
 * factory, queue, preferences and network state. Each call to updateAppConfig runs that same
 * download again, with the caller's completion wrapped in an adapter.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider

/**
 * Fetches the appconfig of appId (the package part of the appconfig address) into AppconfigHolder.
 */
internal class AppConfigUpdater(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider
) {
    private val download: AppconfigDownload

    init {
        // Runs first so that the appconfigUrl read on the next line is built for this appId.
        UrlProvider.configure(context, appId)
        download = AppconfigDownload(UrlProvider.appconfigUrl, downloadFactory, downloadQueue, preferences, networkStateProvider)
    }

    /**
     * The completion gets false only when the download failed; a 304 keeps the stored appconfig.
     */
    fun updateAppConfig(completion: (Boolean) -> Unit) {
        // The adapter turns the download's callback into the single Boolean completion.
        download.download(AppConfigUpdateCallbackAdapter(completion))
    }
}
