package fi.selbenix.common

/**
 * Wrapper for a value that may itself be null.
 */
data class Optional<T> (val value: T?)
