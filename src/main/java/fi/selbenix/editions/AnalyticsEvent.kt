package fi.selbenix.editions

import android.app.Activity

/**
 * One event of the e-paper reader, with its parameters as strings and the activity it happened in.
 */
data class AnalyticsEvent(
    val name: AnalyticsEventId,
    val parameters: Map<String, String>,
    val activity: Activity?
)
