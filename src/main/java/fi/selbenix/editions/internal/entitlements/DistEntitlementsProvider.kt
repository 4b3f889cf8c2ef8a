/*
 * Keeps the login authorization that decides issue and product access, loading it from cacheFile
 * when constructed and refreshing it through DistNetworkGateway. A network success writes the raw
 * response text to cacheFile on backgroundExecutor, sets authorization through handleResponse,
 * then notifies listeners and any queued blob callbacks. A failure may sign out or reset product
 * access information, then reports the error to the same listeners and callbacks. promiseCounter
 * ensures only the newest request's result is applied, and access queries answer UNKNOWN until an
 * authorization exists.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * Acts both as the access oracle and as the blob source, so one authorization field backs both
 * roles.
 */
internal class DistEntitlementsProvider(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val onClearAuthorization: (() -> Unit)?,
    private val onTokenAuthorizationReceived: ((String) -> Unit)?,
    issuesAuthorizationUrl: URL,
    appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val responseProcessor: DistAuthorizationResponseProcessor,
    private val cacheFile: File,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) : IssueAccessInformationProvider, AuthorizationBlobProvider
{
    override fun getIdentifier(): EntitlementsSource = EntitlementsSource.LOGIN

    private val entitlementsGateway = DistNetworkGateway(
        httpAuthorizationProvider,
        maggioTokenProvider,
        issuesAuthorizationUrl,
        appdataNetworking,
        jwtProvider,
        mainThreadExecutor,
        backgroundExecutor
    )

    // Each network request captures the incremented value. If two refreshes capture 1 and 2, a
    // late result for request 1 no longer matches and is dropped.
    private var promiseCounter = 0
    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    // Completions wait here while authorization is missing or expired. They are flushed once, on
    // network success or failure, or when a cached authorization is applied.
    private val waitingAuthorizationBlobCallbacks = mutableListOf<(String?, Exception?) -> Unit>()

    // Null means unknown. handleResponse sets it, and deleteCachedEntitlements clears it.
    internal var authorization: DistAuthorization? = null
    private val productAccessInformationProvider = ProductAccessInformationProvider

    init {
        // Loading is asynchronous, so authorization can still be null right after construction.
        loadCachedAuthorization()
    }

    /**
     * Refresh entitlements from the network if the cache is expired. Otherwise, do nothing.
     */
    fun refreshEntitlements() {
        val authorization = this.authorization
        // A still-valid authorization makes this call do nothing, with no notification to
        // listeners.
        if (authorization == null || authorization.hasExpired) {
            startNetworkUpdate()
            return
        }
    }

    /**
     * Refresh entitlements from the network even when cache is valid.
     */
    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    /**
     * Refresh entitlements from the network, sending the given purchase details.
     */
    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    /**
     * Signs out and reloads entitlements from the network.
     */
    fun onSignOut() {
        signOut()
        startNetworkUpdate()
    }

    override fun authorizationBlob(completion: (blob: String?, error: Exception?) -> Unit) {
        val authorization = authorization
        if (authorization == null || (authorization.hasExpired)) {
            // The completion runs later, from notifyWaitingAuthorizationBlobCallbacks, with either
            // the new blob or the error.
            waitingAuthorizationBlobCallbacks.add(completion)
            startNetworkUpdate()
            return
        }
        completion(this.authorization?.blob, null)
    }

    override fun accessToEverything(): IssueAccess {
        val authorization = authorization
        return if (authorization != null) {
            if (authorization.entitlements.accessToEverything) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
        } else IssueAccess.UNKNOWN
    }

    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        val authorization = authorization
        return if (authorization != null) {
            // Free entries count only once an authorization exists. Without one, even a free entry
            // is UNKNOWN.
            if (catalogEntry.isAvailableFree) IssueAccess.HAS_ACCESS
            else if (authorization.entitlements.accessToEverything) IssueAccess.HAS_ACCESS
            else if (authorization.entitlements.hasAccessToCatalogEntry(catalogEntry)) IssueAccess.HAS_ACCESS
            else IssueAccess.NO_ACCESS
        } else IssueAccess.UNKNOWN
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        val authorization = authorization
        return if (authorization != null) {
            if (authorization.entitlements.hasAccessToAllOfProduct(productTag)) IssueAccess.HAS_ACCESS
            else IssueAccess.NO_ACCESS
        } else IssueAccess.UNKNOWN
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // A listener added twice is stored once, so it is notified once per update.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        val current = ++promiseCounter
        entitlementsGateway.entitlements(purchaseDetails)
            .successUi { result: DistNetworkGateway.Result ->
                // throw away stale promises
                if (current != this.promiseCounter) return@successUi

                val authorizationResponse = result.response
                val responseString = result.responseString
                // Queued before handleResponse, so a sign-out there empties the cache after it (the
                // background executor runs tasks in order). The raw response text is what gets
                // written to disk.
                cacheEntitlementsData(responseString)
                // didTryAuthentication is passed on so the response processor can tell an
                // authenticated request from an anonymous one.
                handleResponse(authorizationResponse, result.didTryAuthentication)
                notifyListenersOfSuccess()
            }
            .failUi { result: DistNetworkGateway.Result ->
                // throw away stale promises
                if (current != this.promiseCounter) return@failUi

                // With authentication tried, INVALID signs out. EXPIRED keeps the cached
                // authorization but clears product access information. NO_ENTITLEMENTS only
                // informs jwtProvider.
                if (result.didTryAuthentication) {
                    when (result.error) {
                        DistNetworkGateway.Error.ENTITLEMENTS_INVALID -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            signOut()
                        }
                        DistNetworkGateway.Error.ENTITLEMENTS_EXPIRED -> {
                            jwtProvider?.jwtHasExpiredOrIsInvalid()
                            resetProductAccessInformation()
                        }
                        DistNetworkGateway.Error.NO_ENTITLEMENTS -> {
                            jwtProvider?.jwtDoesNotProvideEntitlements(null)
                        }
                        else -> Log.warn { result.toString() }
                    }
                } else {
                    // Without authentication, only an invalid result clears state, and everything
                    // else is just logged.
                    if (result.error == DistNetworkGateway.Error.ENTITLEMENTS_INVALID) {
                        signOut()
                    } else {
                        Log.warn { result.error.toString() }
                    }
                }

                // Every failure path reaches this line, so queued blob callbacks receive a null
                // blob with the error.
                notifyListenersOfError(result.error.exception)
            }
    }

    private fun signOut() {
        // The external clear runs first. The cache is then overwritten after any write already
        // queued on backgroundExecutor.
        onClearAuthorization?.invoke()
        resetProductAccessInformation()
        deleteCachedEntitlements()
    }

    private fun resetProductAccessInformation() {
        productAccessInformationProvider.productAccessInformation = null
    }

    private fun loadCachedAuthorization() {
        backgroundExecutor.execute {
            // A missing or unreadable cache leaves authorization null, and queued callbacks keep
            // waiting for a network result.
            Helpers.loadStringFromDisk(cacheFile)?.let { data ->
                val response = DistAuthorizationResponseParser.parseResponse(data)

                mainThreadExecutor.execute {
                    // A network result applied before the disk read finishes takes precedence, and
                    // the cached response is ignored.
                    if (response != null && authorization == null) {
                        // Null marks the response as coming from disk, not from a request that did
                        // or did not try authentication.
                        handleResponse(response, null)

                        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                    }
                }
            }
        }
    }

    private fun handleResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?) {
        // Assigned before processing, so a BAD_CREDENTIALS result first sets it and then signOut
        // clears it again.
        authorization = response.authorization

        val result = responseProcessor.processResponse(response, didTryAuthentication)
        when (result) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                // A blank or missing bearer token is not forwarded.
                response.maggioBearerToken?.takeIf { it.isNotBlank() }?.let { token ->
                    onTokenAuthorizationReceived?.invoke(token)
                }
            }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> signOut()
            else -> Log.warn { "Could not handle result: $result" }
        }
    }

    private fun cacheEntitlementsData(data: String) {
        backgroundExecutor.execute {
            // Writes run in submission order on backgroundExecutor, so a later clear overwrites an
            // earlier save.
            Helpers.saveStringToDisk(cacheFile, data)
        }
    }

    private fun deleteCachedEntitlements() {
        authorization = null
        // The file is emptied rather than removed, by reusing the same queued write.
        cacheEntitlementsData("")
    }

    private fun notifyListenersOfSuccess() {
        // Iterating a copy lets a listener remove itself during its callback.
        for (listener in listeners.toList()) {
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }

        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    private fun notifyListenersOfError(e: Exception) {
        for (listener in listeners.toList()) {
            listener.issueAccessInformationUpdateDidFailWithError(this, e)
        }

        notifyWaitingAuthorizationBlobCallbacks(null, e)
    }

    internal fun notifyWaitingAuthorizationBlobCallbacks(
        blob: String?,
        e: Exception?
    ) {
        // A snapshot is iterated, and the list is cleared afterwards so each queued completion is
        // called at most once.
        waitingAuthorizationBlobCallbacks.toList().forEach {
            it(blob, e)
        }
        waitingAuthorizationBlobCallbacks.clear()
    }
}
