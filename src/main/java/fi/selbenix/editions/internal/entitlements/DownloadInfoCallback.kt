/*
 * Single-method interface, usable as a Kotlin lambda, for the asynchronous outcome of a download
 * info lookup.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * Gets the download info, or the exception and error it failed with.
 */
fun interface DownloadInfoCallback {
    fun completion(downloadInfo: DistDownloadInfo?, exception: Exception?, error: DistDownloadInfoNetworkGateway.Error?)
}
