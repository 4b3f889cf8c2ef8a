/*
 * Three values, so callers can tell entitlements that are not loaded yet from access that is
 * denied.
 */
package fi.selbenix.editions.internal.entitlements

/**
 * Whether the user may download an issue; UNKNOWN until entitlements are loaded.
 */
enum class IssueAccess {
    HAS_ACCESS,
    NO_ACCESS,
    UNKNOWN,
}
