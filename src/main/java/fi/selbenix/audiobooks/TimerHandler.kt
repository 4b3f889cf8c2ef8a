/*
 * Runs one delayed callback at a time. While the callback is pending, it calls a listener at once
 * and then about every 500 ms, so callers can show timeRemaining. Starting a new timer cancels the
 * old one, and the timer cancels itself after firing.
 */
package fi.selbenix.audiobooks

import android.os.Handler

class TimerHandler {
    /**
     * Both handlers use the Looper of the thread that constructs this object.
     */
    private val mainHandler = Handler()
    private val updateHandler = Handler()
    val timeRemaining: Long?
        get() = endTime?.let { it - System.currentTimeMillis() }
    private var endTime: Long? = null
    private var listener: (() -> Unit)? = null

    fun runAfter(delay: Long, func: () -> Unit, listener: () -> Unit) {
        cancel()
        endTime = System.currentTimeMillis() + delay
        this.listener = listener
        mainHandler.postDelayed(delay) {
            func()
            cancel()
        }
        updateListener(true)
    }

    fun cancel() {
        mainHandler.removeCallbacksAndMessages(null)
        endTime = null
        // The listener gets one last call, with timeRemaining already null, before it is dropped.
        updateListener(false)
        listener = null
    }

    private fun updateListener(repeat: Boolean) {
        listener?.invoke()
        if (listener != null && repeat) {
            updateHandler.removeCallbacksAndMessages(null)
            updateHandler.postDelayed(500) {
                updateListener(repeat)
            }
        }
    }
}
