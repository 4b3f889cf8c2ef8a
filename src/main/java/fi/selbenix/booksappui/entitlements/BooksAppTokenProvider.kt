/*
 * Supplies auth tokens to shared code through the app's entitlements provider, which may be
 * absent. token() waits for the wrapped provider and completes with null when there is none.
 * Otherwise provideToken chooses by request reason: NoToken gets the stored token, NoAccess gets a
 * refreshed one, and NoEntitlements gets null at once. Failures on the refresh and NoEntitlements
 * paths go through showAlertIfNeeded, which alerts the user only for some triggers.
 */
package fi.selbenix.booksappui.entitlements

import android.content.Context
import fi.selbenix.booksappui.AlertBroadcaster
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class BooksAppTokenProvider(private val context: Context) : TokenProvider {
    private val entitlementsProvider: ProviderSingleWrapper<Optional<AlpoEntitlementsProvider>> = BooksAppProvider.entitlementsProvider

    /**
     * Reads whatever provider value the wrapper holds right now, so this is false both when there
     * is no provider and when the provider has no token.
     */
    override val hasToken: Boolean
        get() = entitlementsProvider.get()?.value?.token != null

    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (AuthToken: String?) -> Unit) {
        entitlementsProvider.get { entitlementsProvider ->
            val provider = entitlementsProvider.value
            if (provider != null) {
                provideToken(provider, reason, trigger, completion)
            } else {
                completion(null)
            }
        }
    }

    private fun provideToken(entitlementsProvider: AlpoEntitlementsProvider, reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (AuthToken: String?) -> Unit) {
        if (reason is TokenProvider.RequestReason.NoToken) {
            completion(entitlementsProvider.token)
        } else if (reason is TokenProvider.RequestReason.NoAccess) {
            // A successful refresh gives the caller the jwt of the new response. On failure the
            // caller gets null, as in the NoEntitlements case.
            entitlementsProvider.refreshEntitlements().successUi { response: AlpoEntitlementsResponse ->
                completion(response.jwt)
            } failUi {
                showAlertIfNeeded(trigger)
                completion(null)
            }
        } else if (reason is TokenProvider.RequestReason.NoEntitlements) {
            showAlertIfNeeded(trigger)
            completion(null)
        }
    }

    private fun showAlertIfNeeded(trigger: TokenProvider.TokenRequestTrigger) {
        // Only book downloads and rating posts raise the entitlements alert; every other trigger
        // is just logged.
        when (trigger) {
            TokenProvider.TokenRequestTrigger.BOOK_DOWNLOAD, TokenProvider.TokenRequestTrigger.USER_RATINGS_POST -> {
                Log.debug { "Showing alert for trigger: $trigger" }
                AlertBroadcaster.entitlementsErrorAlert(context)
            }
            else -> {
                Log.debug { "Not showing alert for trigger: $trigger" }
            }
        }
    }
}
