/*
 * Turns the outcome of editions initialisation into a feed step. COMPLETED runs the
 * ContentFeedStateAction given at construction, FAILED marks the feed fetch as failed directly,
 * and WAITING only writes a debug log.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.EditionsInitToken
import fi.selbenix.common.Log

internal class InitCompletionHandler(val checkBooksFeedState: ContentFeedStateAction) : (EditionsInitToken.InitCompletion) -> Unit {

    override fun invoke(completion: EditionsInitToken.InitCompletion) {
        when (completion) {
            EditionsInitToken.InitCompletion.COMPLETED -> checkBooksFeedState()
            EditionsInitToken.InitCompletion.FAILED -> ContentFeedState.onContentFeedFetchFailed()
            EditionsInitToken.InitCompletion.WAITING -> Log.debug(WaitingForEditionsInit)
        }
    }
}
