/*
 * Hands each beacon URL to an injected callback in list order. The factory's callback queues one
 * new URLDownload per URL.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload

import java.net.URL

class ImpressionBeaconPoster(private val callBeacon: (url: URL) -> Unit) {

    fun postToBeacons(urls: List<URL>) {
        for (url in urls) {
            callBeacon(url)
        }
    }

    companion object {
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
            return ImpressionBeaconPoster { url ->
                queue.queueDownload(URLDownload(url))
            }
        }
    }
}
