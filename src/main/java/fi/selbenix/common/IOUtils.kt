/*
 * Holds DeleteCompletion, a fun interface, so callers may pass a lambda.
 */
package fi.selbenix.common

object IOUtils {
    fun interface DeleteCompletion {
        fun onDeleted()
    }
}
