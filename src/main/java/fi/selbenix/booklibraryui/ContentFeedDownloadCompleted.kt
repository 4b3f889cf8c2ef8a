/*
 * Log message that reports the result of the app content feed download, written by
 * DownloadResultHandler.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log
import fi.selbenix.common.networking.EtagDownload

internal class ContentFeedDownloadCompleted(
    private val result: EtagDownload.Result
) : Log.LogMessage {

    override fun message(): String = "app content feed download completed: $result"
}
