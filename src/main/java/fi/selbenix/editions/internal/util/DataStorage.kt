/*
 * Builds File paths for issue data under either the app's internal files directory or a
 * package-named folder in the SD-card files directory. Every path helper resolves its base through
 * storageDir and returns null when that base is unavailable, so callers must handle null. Only
 * paths are built; no directory or file is created here.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

object DataStorage {

    private fun storageDir(context: Context, storageLocation: StorageOption): File? {
        // Compared by reference; any option other than INTERNAL or EXTERNAL falls through to null.
        if (storageLocation === StorageOption.INTERNAL) {
            return context.filesDir
        }
        if (storageLocation === StorageOption.EXTERNAL) {
            val externalDirRoot = StorageOption.sdCardFilesDir(context)
            if (externalDirRoot != null) {
                // For package com.example the base becomes <sdCardFilesDir>/com.example.
                return File(externalDirRoot, context.packageName)
            }
        }
        return null
    }

    @JvmStatic
    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? {
        val dir = storageDir(context, storageLocation)
        if (dir != null) {
            return File(dir, "issues.json")
        }
        return null
    }

    @JvmStatic
    fun issuesJsonFile(
        context: Context,
        id: String,
        storageLocation: StorageOption
    ): File? {
        val dir = storageDir(context, storageLocation)
        if (dir != null) {
            // For id "abc" this gives <base>/abc_issues.json, kept apart from the shared
            // issues.json.
            return File(dir, "${id}_issues.json")
        }
        return null
    }

    @JvmStatic
    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption)
        if (dir != null) {
            return File(dir, "issues")
        }
        return null
    }

    @JvmStatic
    fun issueDownloadDir(
        context: Context,
        storageOption: StorageOption,
        issueId: String
    ): File? {
        // Nested under the cache directory, giving <base>/issues/<issueId>.
        val dir = issuesCacheDir(context, storageOption)
        if (dir != null) {
            return File(dir, issueId)
        }
        return null
    }

    @JvmStatic
    fun isUsingSdCardStorageButIsNotAvailable(
        storageLocation: StorageOption,
        context: Context
    ): Boolean =
        storageLocation === StorageOption.EXTERNAL && StorageOption.sdCardFilesDir(context) == null

    @JvmStatic
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption)
        if (dir != null) {
            return File(dir, "maggionews2")
        }
        return null
    }

    @JvmStatic
    fun maggioRemoteArticlesDir(context: Context, storageOption: StorageOption): File? {
        val dir = storageDir(context, storageOption)
        if (dir != null) {
            return File(dir, "maggionewsremotearticles")
        }
        return null
    }
}
