/*
 * Builds the app's User-Agent header; the enum with a single value also implements IUserAgent.
 */
package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.interfaces.IUserAgent

enum class UserAgent : IUserAgent {
    INSTANCE;

    companion object {
        /**
         * "<package>/<version> (Android <release>; <model>)", or null when the package is unknown.
         */
        @JvmStatic
        fun getUserAgent(context: Context): String? = tryCatch {
            val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            "${context.packageName}/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        }
    }
}
