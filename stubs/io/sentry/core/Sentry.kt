/*
 * Stand-in for the crash-reporting SDK's Sentry: what it is given goes to the log, nothing is sent.
 */
package io.sentry.core

import android.util.Log

object Sentry {
    private const val TAG = "Sentry"

    @JvmStatic
    fun setTag(key: String, value: String) {
        Log.i(TAG, "tag $key=$value")
    }

    @JvmStatic
    fun setExtra(key: String, value: String) {
        Log.i(TAG, "extra $key=$value")
    }

    /**
     * Only logs; the real SDK sends the exception to Sentry.
     */
    @JvmStatic
    fun captureException(throwable: Throwable) {
        Log.e(TAG, "exception", throwable)
    }

    @JvmStatic
    fun captureMessage(message: String) {
        Log.e(TAG, message)
    }

    @JvmStatic
    fun addBreadcrumb(message: String) {
        Log.i(TAG, "breadcrumb $message")
    }
}
