/*
 * Turns an entitlements response body into an AlpoEntitlementsResponse, or null when there is no
 * body, the JSON can't be read or it has no "token" string. parseTokenFromResponse reads the root
 * object and hands each optional section to its own private parser. Those parsers are lenient: a
 * bad alert, settings link or subaccount is logged and skipped, and a bad subscription becomes
 * null without failing the whole response. The single dateFormat instance is shared by every
 * parseSubscriptionInfo call.
 */
package fi.selbenix.booksappui.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AlertDescription
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser for ALPO Entitlements response strings.
 * Will return an [AlpoEntitlementsResponse] from JSON.
 */
object AlpoEntitlementsResponseParser {

    /**
     * Parses endDate with seconds precision and a numeric zone offset; Locale.ROOT keeps parsing
     * independent of the device locale.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT)

    /**
     * Parse the given response string. If the parse fails for whatever reason,
     * a warning with the reason for failure is logged.
     */
    fun parseTokenFromResponse(responseString: String?):
        AlpoEntitlementsResponse? {
        if (responseString == null) {
            return null
        }
        // Any exception here, such as malformed JSON in the JSONObject constructor, is logged and
        // turns the whole result into null.
        return try {
            val responseRoot = JSONObject(responseString)
            val jwt = responseRoot.optString("token", null)
            val subscriptionInfo = responseRoot.optJSONObject("subscription")?.
                let { subscription -> parseSubscriptionInfo(subscription) }
            val alerts = responseRoot.optJSONArray("alerts")?.
                let { alertsArray -> parseAlerts(alertsArray) }
            val settingsLinks = responseRoot.optJSONArray("settings_links")?.
                let { settingsLinksArray -> parseSettingsLinks(settingsLinksArray) }
            val subaccounts = responseRoot.optJSONArray("subaccounts")?.
                let { subaccountsArray -> parseSubaccounts(subaccountsArray) }
            // A missing token discards everything else parsed above, while missing sections only
            // leave their own field null; the raw responseString is kept as json.
            jwt?.let {
                AlpoEntitlementsResponse(responseString, jwt, subscriptionInfo, alerts, settingsLinks,
                    subaccounts)
            }
        } catch (exception: Exception) {
            Log.warn(exception)
            null
        }
    }

    /**
     * Returns null unless both endDate and trial can be read; willAutoRenew is optional.
     */
    private fun parseSubscriptionInfo(subscriptionJson: JSONObject): AlpoEntitlementsResponse.SubscriptionInfo? {
        val endDate = try {
            // A missing or non-matching endDate makes parse throw, which is logged and turns into
            // null.
            dateFormat.parse(subscriptionJson.optString("endDate"))
        } catch (exception: Exception) {
            Log.warn(exception)
            null
        }

        val trial = try {
            // getBoolean throws when trial is absent or not a boolean, so trial stays null and the
            // subscription is dropped.
            subscriptionJson.getBoolean("trial")
        } catch (exception: Exception) {
            Log.warn(exception)
            null
        }

        return if (endDate != null && trial != null) {
            AlpoEntitlementsResponse.SubscriptionInfo(
                subscriptionJson.getBoolean("trial"),
                endDate,
                subscriptionJson.optBoolean("willAutoRenew", false))
        } else {
            null
        }
    }

    /**
     * Each entry needs title, nag_type and a buttons array; identifier, max_version and button
     * actionURL are optional.
     */
    private fun parseAlerts(alertsJson: JSONArray): List <AlertDescription> {
        val alerts = ArrayList<AlertDescription>()
        for(i in 0 until alertsJson.length()) {
            try {
                val alertJson = alertsJson.getJSONObject(i)
                val title = alertJson.getString("title")
                val identifier = alertJson.optString("identifier", null)
                val maxAppVersion =
                    if (alertJson.has("max_version")) alertJson.getInt("max_version") else null
                val nagType = alertJson.getString("nag_type")
                val buttons = ArrayList<AlertDescription.Button>()
                val buttonsJson = alertJson.getJSONArray("buttons")
                for(j in 0 until buttonsJson.length()) {
                    val buttonJson = buttonsJson.getJSONObject(j)
                    val buttonTitle = buttonJson.getString("title")
                    val actionUrlString = buttonJson.optString("actionURL", null)
                    // A malformed actionURL throws here and drops the whole alert, not just this
                    // button.
                    val actionUrl = actionUrlString?.let { url -> URL(url) }
                    buttons.add(AlertDescription.Button(buttonTitle, actionUrl))
                }
                // The last AlertDescription argument is always null from this parser.
                alerts.add(AlertDescription(title, buttons, identifier, maxAppVersion, nagType, null))
            } catch(exception: Exception) {
                Log.warn(exception)
                // If a single alert parsing fails, continue to the next.
            }
        }
        return alerts
    }

    private fun parseSettingsLinks(settingsLinksJson: JSONArray):
        List<AlpoEntitlementsResponse.SettingsLink> {
        val settingsLinks = ArrayList<AlpoEntitlementsResponse.SettingsLink>()
        for(i in 0 until settingsLinksJson.length()) {
            try {
                val settingsLinkJson = settingsLinksJson.getJSONObject(i)
                val title = settingsLinkJson.getString("title")
                val urlString = settingsLinkJson.getString("url")
                // The URL constructor throws on a malformed string, so such a link is skipped.
                val url = URL(urlString)
                settingsLinks.add(AlpoEntitlementsResponse.SettingsLink(title, url))
            } catch(exception: Exception) {
                Log.warn(exception)
                // If a single settings link parsing fails, continue to the next.
            }
        }
        return settingsLinks
    }

    private fun parseSubaccounts(subaccountsJson: JSONArray):
        List<AlpoEntitlementsResponse.Subaccount> {
        val subaccounts = ArrayList<AlpoEntitlementsResponse.Subaccount>()
        for(i in 0 until subaccountsJson.length()) {
            try {
                val subaccountJson = subaccountsJson.getJSONObject(i)
                val nickname = subaccountJson.getString("nickname")
                // All three fields are required; a missing or wrongly typed one skips this
                // subaccount.
                val primary = subaccountJson.getBoolean("primary")
                val token = subaccountJson.getString("token")
                subaccounts.add(AlpoEntitlementsResponse.Subaccount(nickname, primary, token))
            } catch(exception: Exception) {
                Log.warn(exception)
                // If a single subaccount parsing fails, continue to the next.
            }
        }
        return subaccounts
    }

}
