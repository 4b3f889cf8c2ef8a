/*
 * Decides whether a book may open, given the policy that is already in effect. Only a DENY policy
 * is acted on. It raises an alert for no access or missing entitlements, and for a network error
 * it may turn the denial into ALLOW while the stored offline grace period lasts. Every branch
 * passes its result to the callback once, and the network error path does so from inside the
 * alpoUserInformation lookup.
 */
package fi.selbenix.booksappui.entitlements

import android.content.Context
import fi.selbenix.booklibrary.library.Book
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.BookOpeningPolicy
import fi.selbenix.booklibraryui.BookOpeningPolicy.DenialReason
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booksappui.AlertBroadcaster
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.common.Log
import java.util.Date

class BooksAppBookOpening(private val context: Context) : BookOpening {

    /**
     * Taken from BooksAppProvider once, when this object is built.
     */
    private val alpoUserInformation = BooksAppProvider.alpoUserInformation

    override fun onWillOpenBook(
        book: Book,
        currentPolicy: BookOpeningPolicy,
        callback: (BookOpeningPolicy) -> Unit
    ) {
        if (currentPolicy == BookOpeningPolicy.DENY) {
            when (currentPolicy.denialReason) {
                null -> callback(currentPolicy)
                // The alert is shown but the denial stands unchanged.
                DenialReason.NO_ACCESS -> {
                    AlertBroadcaster.noAccessErrorAlert(context)
                    callback(currentPolicy)
                }
                DenialReason.NO_ENTITLEMENTS -> {
                    AlertBroadcaster.bookOpeningEntitlementsErrorAlert(context)
                    callback(currentPolicy)
                }
                DenialReason.NETWORK_ERROR -> {
                    // Asynchronous lookup, so this branch may call callback after onWillOpenBook
                    // returns.
                    alpoUserInformation.get { userInformation ->
                        val offlineGracePeriodEndDate = userInformation.value?.
                            tokenData?.offlineGracePeriodEndDate

                        if (offlineGracePeriodEndDate != null) {
                            callback(verifyOfflineGracePeriod(offlineGracePeriodEndDate, currentPolicy))
                        } else {
                            callback(currentPolicy)
                        }
                    }
                }
                else -> callback(currentPolicy)
            }
        } else {
            callback(currentPolicy)
        }
    }

    override fun onDidOpenBook(book: Book, mediaType: BookType) {
        // Nothing
    }

    private fun verifyOfflineGracePeriod(offlineGracePeriodEndDate: Date,
        currentPolicy: BookOpeningPolicy): BookOpeningPolicy {
        val now = Date()
        // Allows only while the current time is strictly before the end date; at or after it the
        // open is denied.
        return if (now?.before(offlineGracePeriodEndDate) != false) {
            Log.debug {
                "Within offline grace period, allowing open. " +
                    "(current: $now, offline grace period end date: $offlineGracePeriodEndDate"
            }
            BookOpeningPolicy.ALLOW
        } else {
            Log.debug {
                "Not within offline grace period, denying open. " +
                    "(current: $now, offline grace period end date: $offlineGracePeriodEndDate"
            }
            // Alerts the user before returning the original DENY policy.
            AlertBroadcaster.offlineGracePeriodErrorAlert(context)

            currentPolicy
        }
    }
}
