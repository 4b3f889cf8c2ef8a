/*
 * Streams an audio file that may still be downloading, making read wait until enough bytes exist
 * on disk. The expected size comes from tocEntry.byteLength, and a negative value means it is
 * unknown. Waiting ends when the bytes arrive, when the receiver reports that this same tocEntry's
 * playback ended, or after 60 seconds; the last two set isStopped, after which every array read
 * returns -1. close releases both the file and the receiver.
 */
package fi.selbenix.audiobooks

import android.content.Context
import fi.selbenix.common.Log
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

internal class BlockingFileInputStream(context: Context, private val tocEntry: TocEntry) :
    InputStream() {
    /**
     * May be set on a thread other than the reader's, by the receiver callback, and is checked on
     * every pass of read's loop, hence volatile.
     */
    @Volatile
    private var isStopped = false
    private val audioFile: RandomAccessFile = RandomAccessFile(tocEntry.audioFile, "r")
    private val tocEntryPlaybackReceiver: TocEntryPlaybackReceiver =
        TocEntryPlaybackReceiver(context) { endedTocEntry ->
            onPlaybackEnded(endedTocEntry)
        }

    init {
        Log.debug { "Init: $tocEntry" }
    }

    @Synchronized
    private fun stop() {
        isStopped = true
    }

    private fun onPlaybackEnded(endedTocEntry: TocEntry) {
        // Endings of other entries are ignored; the match uses TocEntry's equals.
        if (endedTocEntry != tocEntry) return

        Log.debug { "Stopping: " + tocEntry }
        stop()
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (isStopped) {
            Log.debug { "Stopped" }
            return -1
        }
        // Read once, since the pointer does not move while waiting, so the target stays fixed.
        val filePointerLength = audioFile.filePointer
        // Without a known byte length the file may still be growing, so always wait
        var shouldWait = true
        if (tocEntry.byteLength >= 0) {
            shouldWait = audioFile.length() < tocEntry.byteLength
            if (shouldWait) Log.debug {
                "Waiting for bytes, audiofile length: ${audioFile.length()}, expected length: ${tocEntry.byteLength}"
            }
        }
        if (shouldWait) {
            var waiting = true
            val start = System.currentTimeMillis()
            while (waiting) {
                val currentFileLength = audioFile.length()
                // Waits until the whole requested len past the current pointer exists, so reads
                // are not cut short, or until the file has reached its known full length. Without
                // a known length the end can't be told, so any bytes past the pointer are read.
                waiting = len + filePointerLength > currentFileLength &&
                    (if (tocEntry.byteLength < 0) filePointerLength >= currentFileLength
                    else currentFileLength < tocEntry.byteLength)
                // Example: byteLength 1000, pointer 800, len 500 and file length 900 keep waiting;
                // once the file reaches 1000 the wait ends and the read returns the 200 bytes
                // there.
                if (!waiting) {
                    break
                }
                if (isStopped) {
                    Log.debug { "Stopped" }
                    return -1
                }
                var now = System.currentTimeMillis()
                // Counts from the first check, not from the file's last growth, and stopping makes
                // later reads end at once.
                if (now - start >= 60000) {
                    Log.warn { "Timed out: " + tocEntry.audioFile }
                    stop()
                    return -1
                }
            }
        }
        return audioFile.read(b, off, len)
    }

    @Throws(IOException::class)
    override fun read(): Int {
        // Single-byte reads skip both the wait and the stop check.
        return audioFile.read()
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray): Int {
        return read(b, 0, b.size)
    }

    @Throws(IOException::class)
    override fun close() {
        Log.debug { "Closing ${tocEntry.audioFile}" }
        audioFile.close()
        tocEntryPlaybackReceiver.onDestroy()
    }

    @Throws(IOException::class)
    override fun available(): Int {
        // Counts only bytes already on disk past the pointer, not the expected total, narrowing
        // the Long difference to Int.
        val availableBytes: Int = (audioFile.length() - audioFile.filePointer).toInt()
        Log.debug { "Available bytes for file '${tocEntry.audioFile}': $availableBytes" }
        return availableBytes
    }
}
