/*
 * Finds Picasso's disk cache directory under the app cache, creating it when it is absent, and
 * sizes the cache from the total space of that filesystem.
 */
package fi.selbenix.booklibraryui.imageloading

import android.content.Context
import android.os.StatFs
import java.io.File

// Cache directory used by Picasso.
private const val PICASSO_CACHE = "picasso-cache"

// Cache size limits.
private const val MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024 // 5MB
private const val MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024 // 50MB

internal fun defaultCacheDir(context: Context): File {
    // applicationContext makes the path the same whichever context is passed in.
    val cache = File(context.applicationContext.cacheDir, PICASSO_CACHE)
    if (!cache.exists()) {
        cache.mkdirs()
    }
    return cache
}

/**
 * The cache targets 2% of total space, clamped to 5–50 MB. For example, 16 GiB gives about 343 MB,
 * which becomes 50 MB, and 128 MiB gives about 2.6 MB, which becomes 5 MB.
 */
internal fun calculateDiskCacheSize(dir: File): Long {
    // Starting at the minimum means a failed StatFs still ends up at 5 MB.
    var size = MIN_DISK_CACHE_SIZE.toLong()

    return try {
        val statFs = StatFs(dir.absolutePath)
        val blockCount = statFs.blockCountLong
        val blockSize = statFs.blockSizeLong
        // This is total space, not free space. For example, 4,194,304 blocks of 4096 bytes make 16
        // GiB.
        val available = blockCount * blockSize
        // Target 2% of the total space.
        size = available / 50
        size
    } catch (ignored: IllegalArgumentException) {
        // StatFs throws IllegalArgumentException for a path it cannot stat, and the minimum then
        // stands.
        size
    }.coerceAtLeast(MIN_DISK_CACHE_SIZE.toLong())
        .coerceAtMost(MAX_DISK_CACHE_SIZE.toLong())
}
