/*
 * A log message that describes a failed library-entry load as the entry's string form, then a
 * colon, then the failure reason.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibrary.entitlements.FailureReason
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.common.Log

internal class OnLoadFailedLogMessage(
    private val bookLibraryEntry: BookLibraryEntry, private val failureReason: FailureReason
) : Log.LogMessage {
    override fun message(): String {
        return "${bookLibraryEntry}: ${failureReason}"
    }
}
