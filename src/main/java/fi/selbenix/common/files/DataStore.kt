/*
 * A byte-array storage contract; AtomicFileDataStore implements it over one file.
 */
package fi.selbenix.common.files

interface DataStore {
    fun write(data: ByteArray)

    /**
     * Null when nothing has been written.
     */
    fun read(): ByteArray?
}
