/*
 * Saves and restores a puzzle's typed letters in the file at `path`. All disk work runs on the
 * file-system executor, and completions go back through the main-thread executor. loadState reads,
 * deserializes and casts the bytes to a box-id-to-letter map, then applies it to the view model
 * and calls the completion on the main thread.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(private val path: String, private val fileSystemExecutor: Executor,
                      private val mainThreadExecutor: Executor) {

    fun exists(completion: (Boolean) -> Unit) {
        fileSystemExecutor.execute {
            val file = File(this.path)
            val exists = file.exists()
            mainThreadExecutor.execute { completion(exists) }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        // fillState builds a new map, so the background task serializes a snapshot taken on the
        // calling thread rather than reading the view model later.
        val fillState = viewModel.fillState()
        fileSystemExecutor.execute {
            val file = File(this.path)
            val data = Helpers.serialize(fillState)
            if (data != null) {
                Helpers.saveBytesToDisk(file, data)
            }
        }
    }

    fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
        fileSystemExecutor.execute {
            if (File(path).exists()) {
                val bytes = Helpers.loadBytesFromDisk(File(path))
                if (bytes != null) {
                    val state = Helpers.deserialize(bytes)
                    val castedState = cast<Map<String, String>>(state)
                    if (castedState != null) {
                        mainThreadExecutor.execute()
                        {
                            viewModel.setFillState(castedState)
                            completion(viewModel)
                        }

                    }
                }
            } else {
                mainThreadExecutor.execute {
                    completion(viewModel)
                }
            }
        }
    }

    /**
     * as? yields null instead of throwing, and generic arguments are erased at runtime, so for
     * Map<String, String> only the Map part is actually checked.
     */
    inline fun <reified T> cast(any: Any?) = any as? T

}
