/*
 * Fixed log message recording that the app came to the foreground.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

internal object EnteredForegroundMessage : Log.LogMessage {
    override fun message(): String = "Entered foreground"
}
