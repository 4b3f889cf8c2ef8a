/*
 * Fixed debug message that InitCompletionHandler logs while editions init is still waiting.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

internal object WaitingForEditionsInit : Log.LogMessage {
    override fun message(): String {
        return "Waiting for Editions init."
    }
}
