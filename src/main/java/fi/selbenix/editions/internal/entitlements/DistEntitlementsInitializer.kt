/*
 * Builds the entitlements and download info providers and stores them in their holders. When
 * useDistEntitlementsProvider is set, a DistEntitlementsProvider is created with its response
 * processor and a file path in the app files dir, and it refreshes at once unless notifications
 * are alerts. The download info provider is then always created and uses that entitlements
 * provider as its authorization blob source. When the flag is off, that source is null.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.maggio.reader.model.VariantConfigurator
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

object DistEntitlementsInitializer {
    internal fun configure(
        publisherDataStore: PublisherDataStore?,
        issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        httpAuthorizationProvider: () -> String?,
        maggioTokenProvider: () -> String?,
        onClearAuthorization: (() -> Unit)?,
        onTokenAuthorizationReceived: ((String) -> Unit)?,
        notificationTypeProvider: (() -> NotificationType)?,
        analyticsAttributesHandler: ((JSONObject) -> Unit)?,
        iapTokenProvider: (() -> String)?,
        appdataNetworking: IAppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        downloadInfoUrl: URL?,
        useDistEntitlementsProvider: Boolean,
    ) {
        // Stays null when the flag is off, leaving the download info provider without a blob
        // source, so paid issues without a usable JWT complete with UNKNOWN.
        var entitlementsProvider: DistEntitlementsProvider? = null
        if (useDistEntitlementsProvider) {
            val url = DistUrlProvider.getAuthorizationUrl()
            val authorizationResponseProcessor = DistAuthorizationResponseProcessor(
                sharedPreferences,
                publisherDataStore,
                issuesJsonAlertConfigurationStore,
                analyticsAttributesHandler,
            )
            val filesDir = context.filesDir
            val filesPath = File(filesDir, "issues_authorization.json")
            entitlementsProvider = DistEntitlementsProvider(
                httpAuthorizationProvider,
                maggioTokenProvider,
                onClearAuthorization,
                onTokenAuthorizationReceived,
                url,
                appdataNetworking,
                jwtProvider,
                authorizationResponseProcessor,
                filesPath,
                mainThreadExecutor,
                backgroundExecutor,
            )

            // Stored in the holder whether or not the refresh below runs.
            DistEntitlementsProviderHolder.distEntitlementsProvider = entitlementsProvider

            // Identity comparison is exact for enum constants; a null notificationTypeProvider
            // yields null, which is not ALERT, so the refresh runs.
            if (notificationTypeProvider?.invoke() !== NotificationType.ALERT) {
                entitlementsProvider.refreshEntitlements()
            }
        }

        // An explicit URL selects the EDITIONS type, and its absence selects the dist URL with the
        // DIST type, so URL and type always match.
        val url = if (downloadInfoUrl != null) {
            downloadInfoUrl
        } else {
            DistUrlProvider.getDownloadInfoUrl()
        }

        val downloadInfoUrlType = if (downloadInfoUrl == null) {
            EditionsDownloadInfoUrlType.DIST
        } else {
            EditionsDownloadInfoUrlType.EDITIONS
        }

        // The prioritized variants list is computed here, once per configure call, and passed to
        // the gateway at construction.
        DistDownloadInfoProviderHolder.downloadInfoProvider = DistDownloadInfoProvider(
            url,
            downloadInfoUrlType,
            appdataNetworking,
            jwtProvider,
            entitlementsProvider,
            iapTokenProvider,
            VariantConfigurator.buildPrioritizedSupportedVariantsList(context),
        )
    }
}
