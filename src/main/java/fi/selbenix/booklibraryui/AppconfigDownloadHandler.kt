/*
 * Handles the end of an appconfig download. It logs the result and marks the initial fetch as
 * done. If AppconfigHolder holds a parsed config, it pushes that config into each
 * BookLibraryController subsystem, the metadata provider and the content feed URL, then starts the
 * feed download. Without a config it reports the feed as failed.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.metadata.BookMetadataProviderHolder
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.networking.EtagDownload

internal object AppconfigDownloadHandler : (EtagDownload.Result) -> Unit {

    override fun invoke(result: EtagDownload.Result) {
        Log.debug(AppconfigDownloadedMessage(result))
        // This is set before the null check, so the initial fetch counts as completed on success,
        // on failure and when no appconfig is held.
        BookLibraryController.initialContentFetchCompleted = true
        val appconfig = AppconfigHolder.appconfig
        if (appconfig != null) {
            // Only a SUCCESS result marks the feed as waiting for an update; any other result with
            // a held appconfig still reconfigures everything below and starts the feed download.
            if (result == EtagDownload.Result.SUCCESS) {
                ContentFeedState.onContentFeedWaitingForUpdate()
            }
            BookLibraryController.configureEventLogging(appconfig)
            BookLibraryController.configureRatingsProvider(appconfig)
            BookLibraryController.configureReadingListSync(appconfig)
            BookLibraryController.configurePositionSync(appconfig)
            BookLibraryController.configureReadBooksListSync(appconfig)
            BookLibraryController.configureRecommendations(appconfig)
            // When no JSON string is held this block is skipped, so neither the library nor
            // appconfigDataCallback receives the config.
            AppconfigHolder.appconfigJsonString?.let {
                BookLibraryController.updateBookLibraryAppconfig(it)
                BookLibraryController.appconfigDataCallback?.invoke(it)
            }
            // The URL is set before downloadLibraryContentFeed is called at the end of this
            // branch.
            BookLibraryController.libraryContentFeedDownload.setUrl(appconfig.appContentUrl)
            BookMetadataProviderHolder.configure(
                appconfig.bookPrefixUrl, appconfig.albumPrefixUrl,
                BookLibraryController.cacheDir, BookLibraryController.mainExecutor,
                BookLibraryController.backgroundExecutor, BookLibraryController.appdataNetworking,
                BookLibraryController.appdataNetworking
            )
            BookLibraryController.continueBookLibraryConfiguration(appconfig)
            BookLibraryController.downloadLibraryContentFeed()
        } else {
            // Without an appconfig none of the configuration above runs, and the feed state goes
            // straight to FAILED.
            BookLibraryController.checkContentFeedState(ContentFeedState.State.FAILED)
        }
    }
}
