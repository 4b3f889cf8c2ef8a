/*
 * Builds Audiobook objects for a book directory. Each one is wired to a metadata store file and to
 * a LoaderFactory that uses the directory's download-temp and contents folders, the shared
 * download queue and the executors. newAudiobook starts from new Metadata for a given guid, while
 * loadAudiobook reads existing metadata from disk. The HTTP server's port is passed only when a
 * server exists; otherwise it is null.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Guid
import fi.selbenix.common.files.AtomicFileDataStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import java.io.File
import java.util.concurrent.Executor

class AudiobookFactory(
    private val urlDownloadQueue: IUrlDownloadQueue,
    private val mainThreadExecutor: Executor,
    private val fileSystemExecutor: Executor,
    private val httpServer: AudiobookFileHttpServer?
) {
    fun newAudiobook(guid: Guid, dir: File): Audiobook {
        val store = newAtomicFileDataStore(dir)
        val metadata = Metadata(guid, store)
        return Audiobook(
            metadata,
            newLoaderFactory(dir),
            dir,
            mainThreadExecutor,
            fileSystemExecutor,
            httpServer?.port
        )
    }

    fun loadAudiobook(dir: File): Audiobook? {
        // This reads from disk, so it must run off the main thread.
        Assertions.assertNotMainThread()
        val metadata: Metadata? = Metadata.loadFromFile(newAtomicFileDataStore(dir))
        return metadata?.let {
            Audiobook(it, newLoaderFactory(dir), dir, mainThreadExecutor, fileSystemExecutor, httpServer?.port)
                .takeIf { it.loadState() }
        }
    }

    private fun newAtomicFileDataStore(bookDirectory: File): AtomicFileDataStore {
        val file = FileProvider.metadataFile(bookDirectory)
        return AtomicFileDataStore(file)
    }

    private fun newLoaderFactory(dir: File): LoaderFactory = LoaderFactory(
        FileProvider.downloadTempDirectory(dir),
        FileProvider.contentsDirectory(dir),
        urlDownloadQueue,
        mainThreadExecutor,
        fileSystemExecutor
    )
}
