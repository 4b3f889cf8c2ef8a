/*
 * Executor for main-thread work; a task is never run inline, even when execute is called from the
 * main thread.
 */
package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each task on the main thread, posted after the current work.
 */
object UiThreadExecutor : Executor {
    override fun execute(command: Runnable) {
        Handler(Looper.getMainLooper()).post(command)
    }
}
