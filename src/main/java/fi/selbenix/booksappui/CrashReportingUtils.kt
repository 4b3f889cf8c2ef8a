/*
 * Reports errors, messages and breadcrumbs to Sentry through the shared ErrorReporting interface,
 * and tags each report with launch and foreground state. init has to run first, since the other
 * calls go straight to the Sentry client.
 */
package fi.selbenix.booksappui

import android.content.Context
import android.os.Bundle

import fi.selbenix.common.utils.ErrorReporting

import io.sentry.android.core.SentryAndroid
import io.sentry.core.Sentry

object CrashReportingUtils : ErrorReporting
{
    fun init(context: Context) =
        SentryAndroid.init(context) {
            it.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/1"
            // Session tracking is switched on alongside the error reporting.
            it.enableSessionTracking = true
        }

    fun setLaunchMode(savedInstanceState: Bundle?)
    {
        // A non-null saved state means the activity is being recreated, so reports get the tag
        // "restored"; a fresh launch gets "normal".
        val launchMode = if (savedInstanceState != null) "restored" else "normal"
        Sentry.setTag("launch mode", launchMode)
    }

    fun setForeground(isForegrounded: Boolean)
    {
        val appState = if (isForegrounded) "foreground" else "background"
        Sentry.setTag("app state", appState)
    }

    fun setExtra(key: String, value: String) = Sentry.setExtra(key, value)

    override fun sendErrorReport(throwable: Throwable)
    {
        Sentry.captureException(throwable)
    }

    override fun sendErrorReport(message: String)
    {
        Sentry.captureMessage(message)
    }

    override fun addBreadcrumb(message: String)
    {
        Sentry.addBreadcrumb(message)
    }
}
