/*
 * Serves Picasso image requests through an OkHttp client, turning Picasso's network-policy flags
 * and the device's connectivity into an OkHttp cache-control header. Each load runs its call
 * synchronously, rejects any status of 300 or above, and gives Picasso the body stream with a flag
 * for whether OkHttp's cache answered. The companion builds a disk cache, and shutdown closes the
 * client's cache.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.okhttp3.Cache
import fi.selbenix.okhttp3.CacheControl
import fi.selbenix.okhttp3.OkHttpClient
import fi.selbenix.okhttp3.Request
import java.io.IOException

internal class PicassoOkHttpCacheDownloader(
    private val client: OkHttpClient,
    private val networkStateProvider: NetworkStateProvider,
) : Downloader {
    private val cache = client.cache()

    @Throws(IOException::class)
    override fun load(uri: Uri, networkPolicy: Int): Downloader.Response {
        // Inject a custom cache control based on the network policy
        val cacheControl = createCacheControl(networkPolicy)
        val request = Request.Builder()
            .url(uri.toString())
            .apply { cacheControl?.let { cacheControl(it) } }
            .build()

        val response = client.newCall(request).execute()

        val responseCode = response.code()
        // Redirect and error statuses both fail here. Closing the body first releases the
        // connection before the exception propagates.
        if (responseCode >= 300) {
            response.body()?.close()
            throw Downloader.ResponseException("$responseCode ${response.message()}", networkPolicy, responseCode)
        }

        // Synthetic responses could be returned if the cache was used within OkHttp.
        val fromCache = response.cacheResponse() != null

        val responseBody = response.body()!!

        return Downloader.Response(
            responseBody.byteStream(),
            fromCache,
            responseBody.contentLength(),
        )
    }

    private fun createCacheControl(networkPolicy: Int): CacheControl? {
        return when {
            // No connectivity overrides every policy, including 0, so OkHttp answers only from
            // cache. An uncached image comes back as 504, which the status check in load turns
            // into a ResponseException.
            !networkStateProvider.isInternetConnectionAvailable() -> CacheControl.FORCE_CACHE
            // A policy of 0 sets no header, so OkHttp's normal caching rules apply.
            networkPolicy == 0 -> null
            else -> when {
                NetworkPolicy.isOfflineOnly(networkPolicy) -> CacheControl.FORCE_CACHE
                else -> {
                    val builder = CacheControl.Builder()
                    // For example, a policy that skips disk reads but allows writes yields only
                    // no-cache, so the response is revalidated and still stored.
                    if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                        builder.noCache()
                    }
                    if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                        builder.noStore()
                    }
                    builder.build()
                }
            }
        }
    }

    override fun shutdown() {
        try {
            cache?.close()
        } catch (ignored: IOException) {
        }
    }

    companion object {
        internal fun createDefaultCache(context: Context): Cache {
            val dir = defaultCacheDir(context)
            return Cache(dir, calculateDiskCacheSize(dir))
        }
    }
}
