package fi.selbenix.booklibraryui

/**
 * Policy that decides whether a book should be opened or not. Use `deny` to
 * deny access together with a reason for the denial.
 */
enum class BookOpeningPolicy {
    ALLOW, DENY;

    enum class DenialReason {
        NO_ACCESS,
        NO_ENTITLEMENTS,
        NO_TOKEN,
        NETWORK_ERROR,
        DENIED_BY_HOST,
    }

    /**
     * Held on the single DENY constant, so each deny() call replaces the reason seen by every DENY
     * reference.
     */
    var denialReason: DenialReason? = null
        private set

    companion object {
        fun deny(reason: DenialReason): BookOpeningPolicy = DENY.apply { denialReason = reason }
    }
}
