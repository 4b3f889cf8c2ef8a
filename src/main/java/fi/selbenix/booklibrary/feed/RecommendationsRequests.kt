/*
 * Holds raw string content, built during feed parsing by a registered custom deserializer.
 */
package fi.selbenix.booklibrary.feed

data class RecommendationsRequests (
        val body: String
)
