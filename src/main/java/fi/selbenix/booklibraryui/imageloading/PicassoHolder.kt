package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.success
import fi.selbenix.okhttp3.OkHttpClient
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

object PicassoHolder {
    /**
     * A SingleSubject keeps its one value, so every later subscriber gets the same Picasso
     * instance. Only the first onSuccess takes effect.
     */
    private val _picasso = SingleSubject.create<Picasso>()
    val picasso: Single<Picasso> = _picasso

    /**
     * Configure Picasso once [httpClient] emits. The client is rebuilt with the Picasso disk cache
     * and used through PicassoOkHttpCacheDownloader.
     */
    fun configure(
        context: Context,
        httpClient: Single<OkHttpClient>,
        networkStateProvider: NetworkStateProvider,
    ) {
        httpClient.success { okHttpClient ->
            val client = okHttpClient.newBuilder()
                .cache(PicassoOkHttpCacheDownloader.createDefaultCache(context))
                .build()

            val picasso = Picasso.Builder(context)
                .downloader(PicassoOkHttpCacheDownloader(client, networkStateProvider))
                .memoryCache(LruCache(15 * 1024 * 1024)) // Don't allow LRU cache to exceed 15mb.
                .build()
            _picasso.onSuccess(picasso)
        }
    }
}
