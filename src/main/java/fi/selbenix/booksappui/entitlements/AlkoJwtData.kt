/*
 * Holds an optional subject string and an optional offline grace period end date.
 */
package fi.selbenix.booksappui.entitlements

import java.util.Date

data class AlkoJwtData(
    val sub: String?,
    val offlineGracePeriodEndDate: Date?
)
