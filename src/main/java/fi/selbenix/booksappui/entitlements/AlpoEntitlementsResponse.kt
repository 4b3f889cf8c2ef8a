package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.appconfig.AlertDescription
import java.net.URL
import java.util.Date

/**
 * Container class for ALPO Entitlements response structure.
 */
data class AlpoEntitlementsResponse(
    val json: String,
    val jwt: String,
    val subscriptionInfo: SubscriptionInfo?,
    val alerts: List<AlertDescription>?,
    val settingsLinks: List<SettingsLink>?,
    val subaccounts: List<Subaccount>?
) {

    /**
     * Container class for subscription information.
     */
    data class SubscriptionInfo(
        val trial: Boolean,
        val endDate : Date,
        val willAutoRenew: Boolean
    )

    /**
     * Container class for links to settings.
     */
    data class SettingsLink(
        val title: String,
        val url: URL
    )

    /**
     * Container class for subaccounts.
     */
    data class Subaccount(
        val nickname: String,
        val primary: Boolean,
        val token: String
    )
}
