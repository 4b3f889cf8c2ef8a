/*
 * Each round idles the main looper, then checks the condition, then sleeps 10 ms, until the
 * deadline passes.
 */
package fi.selbenix.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds, for work that other threads post to it.
 */
fun awaitMain(timeoutMillis: Long = 60_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Fails with IllegalStateException "Timed out" only after the condition has been tried
        // once more.
        check(System.currentTimeMillis() < deadline) { "Timed out" }
        Thread.sleep(10)
    }
}
