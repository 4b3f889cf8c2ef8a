/*
 * A stateless singleton log message that returns the same constant text on every call.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

internal object OnLoadWillStartLogMessage : Log.LogMessage {
    override fun message(): String {
        return ""
    }
}
