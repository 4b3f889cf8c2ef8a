/*
 * tryCatch catches only Exception, so Errors still propagate; unsafeCast casts without any check.
 */
package fi.selbenix.common

/**
 * The block's value, or null when it throws.
 */
inline fun <T> tryCatch(block: () -> T): T? =
    try {
        block()
    } catch (e: Exception) {
        null
    }

@Suppress("UNCHECKED_CAST")
fun <T> Any?.unsafeCast(): T = this as T
