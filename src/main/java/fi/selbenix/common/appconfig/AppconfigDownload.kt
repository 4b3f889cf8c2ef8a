/*
 * Fetches the app config through an EtagDownload and hands a successful body to AppconfigHolder.
 * The entity tag is stored in the given preferences and offered only while a parsed config is
 * already held. The caller's completion gets FAILED when offline or when a success has no body,
 * and otherwise the result the download reports.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

class AppconfigDownload(url: URL,
                        downloadFactory: UrlDownloadFactory,
                        downloadQueue: IUrlDownloadQueue,
                        private val preferences: SharedPreferences,
                        private val networkStateProvider: NetworkStateProvider) {
    private val download: EtagDownload

    init {
        this.download = EtagDownload(downloadFactory.downloadToMemory(url), downloadQueue)
    }

    fun download(completion: (EtagDownload.Result) -> Unit) {
        // Without a connection the download is never queued and the caller gets FAILED at once.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            Log.debug { "Internet connection not available." }
            completion(EtagDownload.Result.FAILED)
            return
        }
        download.download(object : EtagDownload.Delegate {

            // With no parsed config in memory no tag is offered, so a stored tag cannot stand in
            // for a config the app does not hold.
            override fun getEtag(): String? =
                if (AppconfigHolder.appconfig != null) {
                    preferences.getString("almatalentkirjatappconfigetag", null)
                } else {
                    null
                }

            override fun setEtag(value: String?) {
                preferences.edit().putString("almatalentkirjatappconfigetag", value).apply()
            }

            override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
                // Only a SUCCESS with a readable body is stored, and a null body turns it into
                // FAILED. AppconfigHolder must already be configured or the body is dropped with a
                // warning.
                if (result == EtagDownload.Result.SUCCESS) {
                    val appconfigString = download.responseAsUTF8String
                    var finalResult = result
                    if (appconfigString != null) {
                        AppconfigHolder.setAppConfig(appconfigString)
                    } else {
                        finalResult = EtagDownload.Result.FAILED
                    }
                    completion(finalResult)
                } else {
                    completion(result)
                }
            }

        })
    }
}
