package fi.selbenix.editions.internal.io

import android.net.Uri
import java.net.URL

// Factory class to construct URLs for the dist endpoint
internal object DistUrlProvider {
    private const val baseUrl = "https://appdata.editions.example/dist/"
    private var baseUrlWithProduct: String? = null

    /**
     * Must run before any URL is requested, or urlFromBaseUrl throws IllegalStateException. The
     * server name is appended with no separator; one that is an http(s) address is the base itself,
     * as with the content endpoint.
     */
    fun configure(serverName: String) {
        baseUrlWithProduct = formatEndpoint(serverName, "$baseUrl%s")
    }

    fun getAuthorizationUrl(): URL {
        return urlFromBaseUrl("v4/issues_authorization.json")
    }

    fun getDownloadInfoUrl(): URL {
        return urlFromBaseUrl("v4/download_info.json")
    }

    private fun urlFromBaseUrl(path: String): URL {
        return baseUrlWithProduct?.let {
            // appendEncodedPath adds one slash and keeps the slashes inside path unescaped.
            val uri: Uri = Uri.parse(it).buildUpon().appendEncodedPath(path).build()
            URL(uri.toString())
        } ?: throw IllegalStateException("not configured")
    }
}
