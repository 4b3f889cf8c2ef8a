/*
 * Holds one shared set of directories, download queue and executors, and builds a new Loader from
 * them on each newLoader call, so every loader uses the same temporary and contents directories.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.io.File
import java.util.concurrent.Executor

internal class LoaderFactory constructor(
    private val downloadTempPath: File,
    private val contentsDirectory: File,
    private val urlDownloadQueue: IUrlDownloadQueue,
    private val mainThreadExecutor: Executor,
    private val fileSystemExecutor: Executor
) {
    fun newLoader(): Loader {
        return Loader(
            downloadTempPath, contentsDirectory, urlDownloadQueue, mainThreadExecutor, fileSystemExecutor
        )
    }
}
