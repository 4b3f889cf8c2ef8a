/*
 * A plain enum of failure causes; declaration order sets each constant's ordinal.
 */
package fi.selbenix.booklibrary.entitlements

/**
 * Why a book's download or download info failed.
 */
enum class FailureReason {
    BOOK_DOWNLOAD_FAILED,
    OTHER,
    MISSING_METADATA,
    NETWORK,
    NO_ACCESS,
    NO_ENTITLEMENTS,
    NOT_FOUND
}
