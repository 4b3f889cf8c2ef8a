/*
 * Reorders Handler posting arguments so the block comes last, allowing trailing-lambda calls.
 */
package fi.selbenix.audiobooks

import android.os.Handler

fun Handler.postDelayed(delay: Long, block: () -> Unit) {
    postDelayed(block, delay)
}

fun Handler.postAtTime(
    uptimeMillis: Long,
    token: Any,
    block: () -> Unit
) {
    postAtTime(block, token, uptimeMillis)
}
