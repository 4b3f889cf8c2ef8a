/*
 * Hands out a BlockingFileInputStream for the given TocEntry, typed as a plain InputStream, and
 * logs the entry at debug level first.
 */
package fi.selbenix.audiobooks

import android.content.Context
import fi.selbenix.common.Log
import java.io.InputStream

class AudiobookFileResponse {
    companion object {
        fun fileStreamingInputStream(context: Context, tocEntry: TocEntry): InputStream {
            Log.debug { "$tocEntry" }
            return BlockingFileInputStream(context, tocEntry)
        }
    }
}
