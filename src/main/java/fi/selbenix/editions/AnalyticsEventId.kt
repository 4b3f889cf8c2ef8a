/*
 * Lists the reader events that are reported, each with the string identifier it carries.
 */
package fi.selbenix.editions

/**
 * The reader events passed on to the [AnalyticsListener]; id is the name the reader writes.
 */
enum class AnalyticsEventId(val id: String) {
    EVENT_DID_NAVIGATE_TO_PAGE("DidNavigateToPage"),
    EVENT_DID_DESTROY_READING_ACTIVITY("DidDestroyReadingActivity"),
}
