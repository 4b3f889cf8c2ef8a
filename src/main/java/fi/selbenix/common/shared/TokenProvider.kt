/*
 * Declares how callers ask for an access token. They pass the reason a token is needed and the
 * operation that triggered the request, and get the token, which may be null, through a completion
 * callback.
 */
package fi.selbenix.common.shared

import java.util.UUID

interface TokenProvider {
    sealed class RequestReason {
        class NoToken(val contentId: UUID? = null) : RequestReason()
        object NoAccess : RequestReason()
        class NoEntitlements(val contentId: UUID? = null) : RequestReason()
    }

    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS
    }

    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)
    val hasToken: Boolean
}
