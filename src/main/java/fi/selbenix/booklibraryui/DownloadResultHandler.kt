/*
 * Handles the end of the content feed download by logging the result and then running
 * ContentFeedLoadHandler on the feed's initial load completion; the result itself does not choose
 * the next step.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.common.Log
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.rx.success

internal object DownloadResultHandler : (EtagDownload.Result) -> Unit {

    override fun invoke(result: EtagDownload.Result) {
        Log.debug(ContentFeedDownloadCompleted(result))
        LibraryContentFeedHolder.initialLoadCompleted.success(ContentFeedLoadHandler)
    }
}
