/*
 * Contract for whatever holds the user's JWT. DistNetworkGateway reads jwt directly, while
 * provideValidJwt answers asynchronously with a token or an exception.
 */
package fi.selbenix.editions.internal.entitlements

import java.util.UUID

/**
 * Gives the signed-in user's JWT, and is told when the server did not accept it.
 */
interface JwtProvider {
    var jwt: String?

    fun provideValidJwt(uuid: UUID?, completion: (String?, JwtProvider.Exception?) -> Unit)

    fun jwtHasExpiredOrIsInvalid()

    fun jwtDoesNotProvideEntitlements(contentId: UUID?)

    class Exception(message: String) : kotlin.Exception(message)
}
