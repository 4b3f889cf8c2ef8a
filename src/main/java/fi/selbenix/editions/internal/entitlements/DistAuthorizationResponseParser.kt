/*
 * Reads the text with org.json. The authorization is built only when its object is present, and
 * the token only when its key is. The whole JSONObject is kept so that later processing can read
 * other keys.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONObject

/**
 * Parses `{"authorization": {"blob", "expires", "entitlements"}, "maggio_bearer_token"}`.
 */
internal object DistAuthorizationResponseParser {

    /**
     * Null when the text is not such JSON, e.g. the emptied cache.
     */
    fun parseResponse(data: String): DistAuthorizationResponse? = try {
        val json = JSONObject(data)
        val authorization = json.optJSONObject("authorization")?.let {
            // An absent blob or expires becomes null. When parseEntitlements returns null,
            // including for a missing object, the entitlements fall back to access(null, null).
            DistAuthorization(
                if (it.has("blob")) it.getString("blob") else null,
                if (it.has("expires")) DateFormatProvider.parseWithoutTimeZone(it.getString("expires")) else null,
                DistEntitlementsParser.parseEntitlements(it.optJSONObject("entitlements"))
                    ?: IssueAccessEntitlements.access(null, null)
            )
        }
        val token = if (json.has("maggio_bearer_token")) json.getString("maggio_bearer_token") else null
        DistAuthorizationResponse(authorization, token, json)
    } catch (e: Exception) {
        // Any exception while reading, not only invalid JSON, ends in this warning and a null
        // result.
        Log.warn("Unreadable authorization response", e)
        null
    }
}
