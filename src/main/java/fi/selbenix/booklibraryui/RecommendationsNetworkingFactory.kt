/*
 * Creates a RecommendationsNetworking for a prefix URL and an authentication flag. The remaining
 * arguments come from shared state: BookLibraryController.appdataNetworking for two parameters,
 * Provider.tokenProvider and the default Gson instance.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.common.appconfig.GsonProvider
import java.net.URL

internal object RecommendationsNetworkingFactory : (URL, Boolean) -> RecommendationsNetworking {

    override fun invoke(prefixUrl: URL, requiresAuthentication: Boolean) = RecommendationsNetworking(
        prefixUrl,
        requiresAuthentication,
        BookLibraryController.appdataNetworking,
        BookLibraryController.appdataNetworking,
        Provider.tokenProvider,
        GsonProvider.defaultGson
    )
}
