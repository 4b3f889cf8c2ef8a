package fi.selbenix.editions.internal.entitlements

import org.json.JSONObject

/**
 * A parsed answer of the entitlements service; json holds the whole answer.
 */
class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val maggioBearerToken: String?,
    val json: JSONObject
)
