/*
 * A DataStore backed by android.util.AtomicFile. Writes go to a new file that replaces the old one
 * only when finishWrite succeeds.
 */
package fi.selbenix.common.files

import android.util.AtomicFile
import fi.selbenix.common.Log
import java.io.File
import java.io.FileNotFoundException

/**
 * Keeps the data in one file that a failed write never leaves half written.
 */
class AtomicFileDataStore(file: File) : DataStore {
    private val atomicFile = AtomicFile(file)

    override fun write(data: ByteArray) {
        val stream = atomicFile.startWrite()
        try {
            stream.write(data)
            atomicFile.finishWrite(stream)
        } catch (e: Exception) {
            // On failure the partial write is discarded and the error is logged, not rethrown, so
            // the earlier content stays readable.
            atomicFile.failWrite(stream)
            Log.error(e)
        }
    }

    /**
     * Only a missing file maps to null. Other IO errors still propagate.
     */
    override fun read(): ByteArray? =
        try {
            atomicFile.readFully()
        } catch (e: FileNotFoundException) {
            null
        }
}
