/*
 * Logs both results of a repeated completion; this shows only when Log.level is 4 or more.
 */
package fi.selbenix.common

/**
 * Kovenant's handler for a promise completed more than once: the later completion is ignored.
 */
internal object MultipleCompletionHandler : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        Log.debug { "Promise completed more than once: $first, $second" }
    }
}
