/*
 * Builds the audiobook library. It prepares its directories and creates a single-slot download
 * queue, the shared executors and a local file HTTP server, passes them through AudiobookFactory
 * into AudiobookLibrary, then configures notifications and cover rendering. The result is kept in
 * library, which stays null until initializeLibrary has run, so callers must run it before reading
 * that property.
 */
package fi.selbenix.audiobooks

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownloadQueue
import java.io.File

object AudiobookLibraryProvider {
    /**
     * Set only by initializeLibrary; a second call replaces it with a newly built library.
     */
    var library: AudiobookLibrary? = null
        private set

    fun initializeLibrary(
        context: Context,
        adManager: AdManager,
        libraryLocation: File = context.filesDir
    ): AudiobookLibrary {
        DimensionProvider.configure(context)

        val audiobooksDirectory = FileProvider.audiobooksDirectory(libraryLocation)
        val deletionTempDirectory = FileProvider.deletionTempDirectory(libraryLocation)

        // Wipes whatever an earlier run left in the deletion temp directory and recreates it
        // empty; a failed mkdirs is only logged and setup carries on.
        Helpers.deleteDirectory(deletionTempDirectory)
        if (!deletionTempDirectory.exists() && !deletionTempDirectory.mkdirs()) {
            Log.error("Couldn't create temp directory '${deletionTempDirectory.absolutePath}'.")
        }

        if (Log.level >= 5) {
            DebugUtils.printContentsOfDirectory(audiobooksDirectory)
        }

        val urlDownloadQueue = URLDownloadQueue(
            "fi.selbenix.audiobooks.downloads",
            context,
            AdsPrivateApi.appdataNetworking(adManager)
        )
        // Audiobook downloads run strictly one at a time.
        urlDownloadQueue.maxConcurrentDownloads = 1

        val uiExecutor = ExecutorPool.uiExecutor
        val fsExecutor = ExecutorPool.fsExecutor
        val cpuExecutor = ExecutorPool.cpuExecutor

        val audiobookFileHttpServer = AudiobookFileHttpServer.start(context)
        val audiobookFactory = AudiobookFactory(
            urlDownloadQueue,
            uiExecutor,
            fsExecutor,
            audiobookFileHttpServer
        )
        val library = AudiobookLibrary(
            audiobooksDirectory,
            deletionTempDirectory,
            audiobookFactory,
            fsExecutor,
            uiExecutor,
            context
        )

        // The server and library reference each other, so the back-reference is set only once the
        // library exists; a null server skips it.
        audiobookFileHttpServer?.audiobookLibrary = library
        library.addPlayerAnalyticsEventListener(BillingAnalyticsLogger(adManager))

        NotificationUtils.configureNotificationChannel(context)
        PlayingNotificationBuilder.configure(uiExecutor, cpuExecutor)
        if (context.resources.getBoolean(R.bool.audiobooks_blurred_background_cover_enabled)) {
            Blur.configure(uiExecutor, cpuExecutor)
        }

        // Assigned last, so library remains null until every dependency above is configured.
        this.library = library
        return library
    }
}
