/*
 * Adapts TokenProvider to JwtProvider, tagging every token request with EDITION_DOWNLOAD and
 * varying only the request reason. Each method stores whatever token comes back in jwt, including
 * null.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.editions.internal.entitlements.JwtProvider
import java.util.UUID

internal class JwtTokenProvider(private val tokenProvider: TokenProvider) : JwtProvider {
    override var jwt: String? = null

    /**
     * This is the only method that reports back to its caller, and it always passes null as the
     * exception.
     */
    override fun provideValidJwt(uuid: UUID?, completion: (String?, JwtProvider.Exception?) -> Unit) {
        tokenProvider.token(
            RequestReason.NoToken(uuid),
            TokenRequestTrigger.EDITION_DOWNLOAD
        ) {
            jwt = it
            completion(it, null)
        }
    }

    /**
     * Nothing is reported back, so callers see the new token only by reading jwt after the request
     * finishes.
     */
    override fun jwtHasExpiredOrIsInvalid() {
        tokenProvider.token(
            RequestReason.NoAccess,
            TokenRequestTrigger.EDITION_DOWNLOAD
        ) {
            jwt = it
        }
    }

    override fun jwtDoesNotProvideEntitlements(contentId: UUID?) {
        tokenProvider.token(
            RequestReason.NoEntitlements(contentId),
            TokenRequestTrigger.EDITION_DOWNLOAD
        ) {
            jwt = it
        }
    }
}
