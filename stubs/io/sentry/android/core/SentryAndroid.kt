/*
 * Stand-in for the crash-reporting SDK's Android set-up: it takes the options and logs them.
 */
package io.sentry.android.core

import android.content.Context
import android.util.Log

class SentryAndroidOptions {
    var dsn: String? = null
    var enableSessionTracking: Boolean = false
}

object SentryAndroid {
    /**
     * Only logs; the real one starts the SDK.
     */
    @JvmStatic
    fun init(context: Context, configuration: (SentryAndroidOptions) -> Unit) {
        val options = SentryAndroidOptions().also(configuration)
        Log.i("Sentry", "init for ${context.packageName}, session tracking ${options.enableSessionTracking}")
    }
}
