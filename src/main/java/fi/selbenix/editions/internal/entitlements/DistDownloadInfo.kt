package fi.selbenix.editions.internal.entitlements

import java.net.URL

/**
 * Where an issue's content is downloaded from.
 */
class DistDownloadInfo(val url: URL)
