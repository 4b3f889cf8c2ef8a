/*
 * Log message that reports the appconfig download result, with its text built each time message()
 * is called.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log
import fi.selbenix.common.networking.EtagDownload

internal class AppconfigDownloadedMessage(
    private val result: EtagDownload.Result
) : Log.LogMessage {

    override fun message(): String = "appconfig downloaded: $result"
}
