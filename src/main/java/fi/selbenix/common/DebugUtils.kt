/*
 * Debug-level logging of the call stack and of a directory tree; nothing shows unless Log.level is
 * 4 or more.
 */
package fi.selbenix.common

import java.io.File

object DebugUtils {
    /**
     * Logs the caller's stack, leaving out this call and the given number of frames above it.
     */
    fun printStackTrace(skipFrames: Int) {
        // With skipFrames 2, five frames in all are dropped from the top.
        val frames = Thread.currentThread().stackTrace.drop(3 + skipFrames)
        Log.debug { frames.joinToString("\n") { "    at $it" } }
    }

    fun printContentsOfDirectory(directory: File) {
        Log.debug {
            directory.walkTopDown().joinToString("\n") { "${it.path} ${if (it.isFile) it.length() else ""}" }
        }
    }
}
