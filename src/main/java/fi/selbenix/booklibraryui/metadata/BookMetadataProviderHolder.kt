/*
 * Holds one process-wide BookMetadataProvider in a ProviderSingleWrapper. configure builds the
 * provider from the given settings, which queues creation of its cache directory, and stores it
 * with set. Callers reach the provider through instance. Calling configure again builds another
 * provider and passes that one to set as well.
 */
package fi.selbenix.booklibraryui.metadata

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.promise.ProviderSingleWrapper
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

object BookMetadataProviderHolder {
    val instance: ProviderSingleWrapper<BookMetadataProvider> = ProviderSingleWrapper()

    fun configure(
            bookPrefixUrl: URL,
            albumPrefixUrl: URL?,
            cacheDir: File,
            mainExecutor: Executor,
            backgroundExecutor: Executor,
            downloadQueue: IUrlDownloadQueue,
            downloadFactory: UrlDownloadFactory
    ) {
        val provider = BookMetadataProvider(
                bookPrefixUrl,
                albumPrefixUrl,
                cacheDir,
                mainExecutor,
                backgroundExecutor,
                downloadQueue,
                downloadFactory)
        instance.set(provider)
    }
}
