/*
 * Sends local broadcasts marking the start and end of a sync, each tagged with a sync type; the
 * end broadcast also carries a success flag and an optional status code. One instance keeps a
 * flag: only the first start call is broadcast, and end calls send nothing until a start has gone
 * out. Nothing here resets the flag, so an instance announces at most one start but may announce
 * several ends.
 */
package fi.selbenix.editions.internal.service

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class SyncBroadcaster(
    private val localBroadcastManager: LocalBroadcastManager,
) {

    companion object {
        const val DEFAULT_ACTION_PREFIX = "fi.selbenix.maggio.library.intent.action."
        const val ACTION_SYNC_START = DEFAULT_ACTION_PREFIX + "SYNC_START"
        const val ACTION_SYNC_END = DEFAULT_ACTION_PREFIX + "SYNC_END"

        const val DEFAULT_EXTRA_PREFIX = "fi.selbenix.maggio.library.intent.extra."
        const val EXTRA_SYNC_TYPE = DEFAULT_EXTRA_PREFIX + "SYNC_TYPE"
        /**
         * Values meant for the sync-type extra; the broadcast methods accept any Int without
         * checking it.
         */
        const val SYNC_TYPE_ISSUES = 300
        const val SYNC_TYPE_APP_CONFIG = 301

        const val EXTRA_SYNC_SUCCESS = DEFAULT_EXTRA_PREFIX + "SYNC_SUCCESS"
        const val EXTRA_SYNC_CODE = DEFAULT_EXTRA_PREFIX + "STATUS_CODE"
    }

    private var syncNotified = false

    fun broadcastStartSync(syncType: Int) {
        if (syncNotified) {
            return
        }

        val intent = Intent(ACTION_SYNC_START).apply {
            putExtra(EXTRA_SYNC_TYPE, syncType)
        }
        localBroadcastManager.sendBroadcast(intent)
        // Set only after the send, so a start call that throws before this line leaves later end
        // calls silent.
        syncNotified = true
    }

    fun broadcastEndSync(syncType: Int, success: Boolean, statusCode: Int? = null) {
        if (!syncNotified) {
            return
        }

        val intent = Intent(ACTION_SYNC_END).apply {
            putExtra(EXTRA_SYNC_TYPE, syncType)
            putExtra(EXTRA_SYNC_SUCCESS, success)
            // Receivers must cope with this extra being absent when no code was supplied.
            if (statusCode != null) {
                putExtra(EXTRA_SYNC_CODE, statusCode)
            }
        }
        localBroadcastManager.sendBroadcast(intent)
    }
}
