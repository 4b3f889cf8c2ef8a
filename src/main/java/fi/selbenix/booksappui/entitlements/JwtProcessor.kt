/*
 * Pulls the email and an optional time out of a JWT's payload, returning null for a missing,
 * malformed or undecodable token.
 */
package fi.selbenix.booksappui.entitlements

import android.util.Base64
import fi.selbenix.common.Log
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object JwtProcessor {
    fun parseJwtData(jwt: String?) : AlkoJwtData? {
        jwt ?: return null

        val jwtComponents = jwt.split(".")
        val minimumNumberOfComponentsInJwt = 2

        // Only the payload is read, so a token with just two parts is accepted. A string with no
        // dot splits into one part and is rejected.
        if (jwtComponents.size < minimumNumberOfComponentsInJwt) {
            Log.warn { "Invalid JWT, components: ${jwtComponents.size}" }
            return null
        }

        try {
            // The payload is the second, Base64url-encoded component.
            val jwtData = Base64.decode(jwtComponents[1], Base64.URL_SAFE).toString(Charsets.UTF_8)
            val json = JSONObject(jwtData)
            val email = json.optString("sub", null)

            // The claim is read as seconds since the epoch; for example, 1000 becomes a Date
            // 1,000,000 ms after it. A value that is zero, negative or missing gives no date.
            val timestamp = json.optLong("ogp", 0)
            val expiresAt = if (timestamp > 0) Date(TimeUnit.SECONDS.toMillis(timestamp)) else null

            return AlkoJwtData(email, expiresAt)
        } catch (e: Exception) {
            Log.warn(e)
            return null
        }
    }
}
