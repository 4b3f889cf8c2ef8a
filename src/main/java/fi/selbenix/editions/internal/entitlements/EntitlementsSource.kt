/*
 * Returned by getIdentifier; LOGIN is the only constant defined.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * Where an access information provider's entitlements come from.
 */
enum class EntitlementsSource {
    LOGIN,
}
