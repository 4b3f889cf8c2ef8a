/*
 * Keeps every book's playback position in one JSON file, mapping a guid string to an object with
 * fileIndex, positionInFile and progress. loadPositions must run first, off the main thread,
 * because positions is lateinit. Reads and writes run on fileSystemExecutor, and results are
 * delivered through mainThreadExecutor. Each store or removal rewrites the whole file from the
 * in-memory object. A one-time migration merges older per-book position files into this file.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log

import java.io.File
import java.util.concurrent.Executor

import org.json.JSONException
import org.json.JSONObject

class PlayingPositionPersister(private val file: File, private val mainThreadExecutor: Executor, private val fileSystemExecutor: Executor) {
    /**
     * This is the in-memory copy of the file. Every method except migratePlayingPositionsIfNeeded
     * reads or changes it, and only from fileSystemExecutor.
     */
    private lateinit var positions: JSONObject

    fun loadPositions() {
        Assertions.assertNotMainThread()
        // A missing or unreadable file is replaced on disk with an empty object, "{}".
        positions = Helpers.loadJsonObject(file) ?: JSONObject().also {
            Helpers.saveStringToDisk(file, it.toString())
        }
    }

    /**
     * Completion receives null when the guid has no entry or its entry cannot be parsed.
     */
    fun readStoredPosition(guidString: String, completion: (Position?) -> Unit) {
        Log.verbose { "Reading position for guid: ${guidString}" }

        fileSystemExecutor.execute {
            val position = position(guidString)
            mainThreadExecutor.execute {
                completion(position)
            }
        }
    }

    fun readStoredPositions(guids: List<Guid>, completion: (Map<Guid, Position>) -> Unit) {
        Log.verbose { "Reading positions for multiple guids, count: ${guids.size}" }

        fileSystemExecutor.execute {
            // Guids with no stored position are dropped, and the LinkedHashMap keeps the remaining
            // ones in input order.
            val positions = guids.mapNotNull { guid ->
                position(guid.toString())?.let {
                     guid to it
                }
            }.toMap(LinkedHashMap<Guid, Position>())
            mainThreadExecutor.execute {
                completion(positions)
            }
        }
    }

    fun storePosition(guid: Guid, fileIndex: Int, positionInFile: Long, progress: Double) {
        Log.verbose { "Saving file index ${fileIndex} position in file ${positionInFile} (progress: ${"%.2f".format(progress)}) guid: ${guid}" }
        fileSystemExecutor.execute {
            try {
                // For example, fileIndex 2, positionInFile 15000 and progress 0.4 become
                // {"fileIndex":2,"positionInFile":15000,"progress":0.4}. A null result skips the
                // write entirely.
                val positionJson = jsonFromPosition(fileIndex, positionInFile, progress) ?: return@execute
                // put replaces any earlier entry for the same guid, so each book keeps only its
                // latest position.
                positions.put(guid.toString(), positionJson)
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    fun removePosition(guid: Guid) {
        Log.verbose { "Removing position for guid: ${guid}" }
        fileSystemExecutor.execute {
            try {
                positions.remove(guid.toString())
                Helpers.saveStringToDisk(file, positions.toString())
            } catch (e: Exception) {
                Log.warn(e)
            }
        }
    }

    /**
     * Expects pairs of a book guid and that book's old position file.
     */
    fun migratePlayingPositionsIfNeeded(bookInfos: List<Pair<Guid, File>>) {
        Assertions.assertNotMainThread()

        // The existence of the combined file marks the migration as done, so the conversion runs
        // at most once.
        if (file.exists()) return

        val json = try {
            val jsonObject = JSONObject()
            bookInfos.forEach { pair ->
                val positionJson = Helpers.loadJsonObject(pair.second) ?: return@forEach
                val position = positionFromJson(positionJson) ?: return@forEach
                val convertedJson = jsonFromPosition(position.fileIndex, position.positionInFile, position.progress) ?: return@forEach
                jsonObject.put(pair.first.toString(), convertedJson)
            }
            jsonObject.toString()
        } catch (e: Exception) {
            Log.error(e)
            null
        }

        json?.let { Helpers.saveStringToDisk(file, json) }
        // The old files are deleted afterwards, whether or not the combined JSON was written.
        bookInfos.forEach { it.second.delete() }
    }

    internal fun position(guidString: String): Position? {
        Assertions.assertNotMainThread()

        return try {
            // optJSONObject yields null for an absent key, which positionFromJson turns into a
            // null position.
            val positionJson = positions.optJSONObject(guidString)
            positionFromJson(positionJson)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    companion object {
        /**
         * fileIndex and positionInFile are required, and either one missing makes the whole entry
         * unusable.
         */
        private fun positionFromJson(positionJson: JSONObject?): Position? {
            positionJson ?: return null
            return try {
                val fileIndex = positionJson.getInt("fileIndex")
                val position = positionJson.getLong("positionInFile")
                // Entries written without progress read as 0.0.
                val progress = positionJson.optDouble("progress", 0.0)
                Position(fileIndex, position, progress)
            } catch (e: JSONException) {
                Log.error(e)
                null
            }
        }

        /**
         * org.json's put throws JSONException for a NaN or infinite double, so such a progress
         * value produces null instead of an entry.
         */
        private fun jsonFromPosition(fileIndex: Int, positionInFile: Long, progress: Double): JSONObject? {
            return try {
                JSONObject().apply {
                    put("fileIndex", fileIndex)
                    put("positionInFile", positionInFile)
                    put("progress", progress)
                }
            } catch (e: JSONException) {
                Log.error(e)
                null
            }
        }
    }
}
