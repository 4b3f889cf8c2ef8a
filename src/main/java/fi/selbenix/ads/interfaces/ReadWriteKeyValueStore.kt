/*
 * A string key-value store that is read and written with index syntax, with an optional expiry on
 * writes.
 */
package fi.selbenix.ads.interfaces

interface ReadWriteKeyValueStore {
    operator fun get(key: String): String?

    operator fun set(key: String, value: String?)

    /**
     * Keeps the value for maxAge seconds.
     */
    fun set(key: String, value: String?, maxAge: Int)
}
