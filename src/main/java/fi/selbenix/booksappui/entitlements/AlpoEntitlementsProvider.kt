/*
 * Wraps the entitlements network gateway with the stored user information and turns gateway errors
 * into EntitlementsException values. refreshEntitlements uses the stored token and saves the
 * returned entitlements back into the user information. verifyToken checks any given token and
 * saves nothing. Both go through fetchEntitlements, and their callbacks run through kovenant's
 * UI-thread handlers.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

import java.net.URL

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class AlpoEntitlementsProvider(
    downloadQueue: IUrlDownloadQueue,
    downloadFactory: UrlDownloadFactory,
    private val alpoUserInformation: AlpoUserInformation
) {
    private val networkGateway = AlpoEntitlementsNetworkGateway(downloadQueue, downloadFactory)

    val token: String?
        get() = alpoUserInformation.token

    fun setUrl(url: URL) {
        networkGateway.setUrl(url)
    }

    /**
     * Needs both an email and a token; username may be null. The response is saved before the
     * promise resolves, so success handlers already see the updated user information.
     */
    fun refreshEntitlements(): Promise<AlpoEntitlementsResponse, Exception> {
        val email = alpoUserInformation.email
        val token = alpoUserInformation.token
        val username = alpoUserInformation.username

        val deferred = deferred<AlpoEntitlementsResponse, Exception>()
        if (email != null && token != null) {
            fetchEntitlements(token).successUi { entitlementsResponse ->
                alpoUserInformation.setUserInformation(email, username, entitlementsResponse)

                deferred.resolve(entitlementsResponse)
            } failUi { error ->
                deferred.reject(error)
            }
        } else {
            deferred.reject(EntitlementsException(ErrorType.NO_TOKEN))
        }

        return deferred.promise
    }

    /**
     * Unlike refreshEntitlements, this leaves the stored user information unchanged.
     */
    fun verifyToken(token: String): Promise<AlpoEntitlementsResponse, Exception> {
        val deferred = deferred<AlpoEntitlementsResponse, Exception>()
        fetchEntitlements(token).successUi { entitlementsResponse ->
            deferred.resolve(entitlementsResponse)
        } failUi { error ->
            deferred.reject(error)
        }

        return deferred.promise
    }

    /**
     * NETWORK and ENTITLEMENTS keep their kind, while NO_URL and INVALID_RESPONSE both become
     * OTHER, so callers cannot tell those two apart.
     */
    private fun fetchEntitlements(token: String): Promise<AlpoEntitlementsResponse, Exception> {
        val deferred = deferred<AlpoEntitlementsResponse, Exception>()

        networkGateway.entitlements(token).successUi { entitlementsResponse ->
            deferred.resolve(entitlementsResponse)
        } failUi { error ->
            val alpoError = when (error) {
                AlpoEntitlementsNetworkGateway.Error.NETWORK -> EntitlementsException(ErrorType.NETWORK)
                AlpoEntitlementsNetworkGateway.Error.ENTITLEMENTS -> EntitlementsException(ErrorType.ENTITLEMENTS)
                else -> EntitlementsException(ErrorType.OTHER)
            }

            deferred.reject(alpoError)
        }

        return deferred.promise
    }
}
