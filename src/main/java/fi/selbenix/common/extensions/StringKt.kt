/*
 * Passes a non-blank string to the block and returns it; otherwise returns null without running
 * the block.
 */
package fi.selbenix.common.extensions

inline fun String?.ifNotNullOrBlank(block: (value: String) -> Unit): String? {
    if (this.isNullOrBlank()) {
        return null
    } else {
        block(this)
        return this
    }
}

fun String?.ifNotNullOrBlank(): String? = ifNotNullOrBlank {}
