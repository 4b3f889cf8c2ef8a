/*
 * Process-wide mutable slot; IssueDownloader fails downloads while it is null.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * The download info provider, set when entitlements are configured.
 */
object DistDownloadInfoProviderHolder {
    var downloadInfoProvider: DistDownloadInfoProvider? = null
}
