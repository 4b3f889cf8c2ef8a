/*
 * Receives broadcasts, skips those for other issues, and maps the state extra to one listener call
 * each. The started and progress states only forward to the listener; the downloaded and failed
 * states also call onFinished. notifiedError is the only state kept between broadcasts, so one
 * instance serves one issue's whole download.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.UUID

/**
 * Turns the issue downloader's progress broadcasts for one issue into the listener's calls, and
 * calls onFinished once the issue has downloaded or failed.
 */
class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val onFinished: () -> Unit
) : BroadcastReceiver() {

    /**
     * Set once the listener has heard of a failure, so it hears of it only once.
     */
    var notifiedError = false

    override fun onReceive(context: Context, intent: Intent) {
        // The id travels as a string, so it is compared with the UUID's string form; a missing
        // extra is null and never matches.
        if (intent.getStringExtra(EXTRA_ISSUE_ID) != issueId.toString()) {
            return
        }
        // A missing state reads as -1; it, like any unknown value, matches no branch and is
        // ignored.
        when (intent.getIntExtra(EXTRA_STATE, -1)) {
            STATE_STARTED -> listener.editionWillStartDownload(issueId)
            // Missing extras default to a progress of 0, 0 bytes downloaded, an expected total of
            // -1, and not preparing.
            STATE_PROGRESS -> listener.editionDownloadProgress(
                issueId,
                intent.getFloatExtra(EXTRA_PROGRESS, 0f),
                intent.getLongExtra(EXTRA_DOWNLOADED_BYTES, 0),
                intent.getLongExtra(EXTRA_EXPECTED_BYTES, -1),
                intent.getBooleanExtra(EXTRA_PREPARING, false)
            )
            STATE_DOWNLOADED -> {
                listener.editionDidDownload(issueId)
                // Called for every downloaded broadcast that is received, not only the first.
                onFinished()
            }
            STATE_FAILED -> {
                if (!notifiedError) {
                    notifiedError = true
                    // A missing error extra gives an Exception with a null message.
                    listener.editionDidFailDownload(issueId, Exception(intent.getStringExtra(EXTRA_ERROR)))
                }
                // Called for every failed broadcast, even repeated ones; only the listener is told
                // just once.
                onFinished()
            }
        }
    }

    companion object {
        const val ACTION_PROGRESS = "fi.selbenix.editions.intent.action.DOWNLOAD_PROGRESS"
        const val EXTRA_ISSUE_ID = "fi.selbenix.editions.intent.extra.ISSUE_ID"
        const val EXTRA_STATE = "fi.selbenix.editions.intent.extra.STATE"
        const val EXTRA_PROGRESS = "fi.selbenix.editions.intent.extra.PROGRESS"
        const val EXTRA_DOWNLOADED_BYTES = "fi.selbenix.editions.intent.extra.DOWNLOADED_BYTES"
        const val EXTRA_EXPECTED_BYTES = "fi.selbenix.editions.intent.extra.EXPECTED_BYTES"
        const val EXTRA_PREPARING = "fi.selbenix.editions.intent.extra.PREPARING"
        const val EXTRA_ERROR = "fi.selbenix.editions.intent.extra.ERROR"

        const val STATE_STARTED = 0
        const val STATE_PROGRESS = 1
        const val STATE_DOWNLOADED = 2
        const val STATE_FAILED = 3

        /**
         * Matches only ACTION_PROGRESS, the action these broadcasts carry.
         */
        val progressFilter = IntentFilter(ACTION_PROGRESS)
    }
}
