/*
 * Kinds of notification; ALERT is the only one defined.
 */
package fi.selbenix.editions.internal.model

/**
 * The kind of notification the app shows; entitlements are not refreshed while it is an alert.
 */
enum class NotificationType {
    ALERT,
}
