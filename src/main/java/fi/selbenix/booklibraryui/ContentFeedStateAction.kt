/*
 * Deferred action that applies a fixed feed state when invoked. READY and FAILED call the matching
 * ContentFeedState handler, and WAITING is treated as an error.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert

internal class ContentFeedStateAction(
    private val state: ContentFeedState.State
) : () -> Unit {

    override fun invoke() {
        when (state) {
            ContentFeedState.State.READY -> ContentFeedState.onContentFeedReady()
            ContentFeedState.State.FAILED -> ContentFeedState.onContentFeedFetchFailed()
            ContentFeedState.State.WAITING -> {
                // The feed must not still be waiting at this point
                if (RAssert.hardAssertionsEnabled) {
                    // With hard assertions on, a WAITING state stops here instead of being logged.
                    throw AssertionError("Assertion failure!")
                }
                Log.error(BooksFeedStateFailure)
                // On the logged path the feed state is left unchanged.
                DebugUtils.printStackTrace(2)
            }
            else -> {
            }
        }
    }
}
