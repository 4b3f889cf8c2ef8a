/*
 * Builds effects that throttle position uploads: each scheduling call first cancels any pending
 * post made with the same token, then posts one UploadPositions emission, while deschedule only
 * cancels.
 */
package fi.selbenix.booklibraryui.position

import android.os.Handler
import fi.selbenix.audiobooks.postAtTime
import fi.selbenix.common.reducerstore.Effect

class PositionSyncDelay {
    private val handler = Handler()

    fun scheduleUploadPositions(previous: Long?, clock: () -> Long): Effect<PositionSyncCommand> = Effect { emit ->
        val now = clock()
        // Uploads at now when there is no previous time, otherwise one period later, e.g. previous
        // 100000 gives 130000.
        val uploadTime = previous?.let { it + UPLOAD_PERIOD } ?: now
        // Remove all pending requests and schedule a new one.
        handler.removeCallbacksAndMessages(this)
        handler.postAtTime(uploadTime, this) { emit(UploadPositions) }
    }

    fun deschedule(): Effect<PositionSyncCommand> = Effect {
        // Remove all pending requests.
        handler.removeCallbacksAndMessages(this)
    }

    companion object {
        private const val UPLOAD_PERIOD = 30000L
    }
}
