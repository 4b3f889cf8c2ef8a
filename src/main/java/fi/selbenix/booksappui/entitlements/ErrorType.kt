/*
 * Failure causes, carried by EntitlementsException, whose message is the constant's name.
 */
package fi.selbenix.booksappui.entitlements

/**
 * Why a login or entitlements request failed.
 */
enum class ErrorType {
    NETWORK,
    ENTITLEMENTS,
    NO_TOKEN,
    PARSE_ERROR,
    INVALID_EMAIL,
    INVALID_CODE,
    NO_ACCOUNT_FOUND,
    OTHER,
    CANCELED
}
