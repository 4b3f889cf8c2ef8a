/*
 * Where app files may be stored, with a helper that finds the external files folder.
 */
package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    companion object {
        /**
         * The app's files folder on mounted external storage, or null when there is none.
         */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? =
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                // This is the app's own folder, not the storage root, and Android can still return
                // null here.
                context.getExternalFilesDir(null)
            } else {
                null
            }
    }
}
