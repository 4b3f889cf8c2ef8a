package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.common.appconfig.GsonProvider
import java.net.URL

internal object RecommendationsNetworkingFactory : (URL, Boolean) -> RecommendationsNetworking {

    /**
     * appdataNetworking fills both networking parameters; the token provider and Gson come from
     * shared holders.
     */
    override fun invoke(prefixUrl: URL, useLocalData: Boolean) = RecommendationsNetworking(
        prefixUrl,
        useLocalData,
        BookLibraryController.appdataNetworking,
        BookLibraryController.appdataNetworking,
        Provider.tokenProvider,
        GsonProvider.defaultGson
    )
}
