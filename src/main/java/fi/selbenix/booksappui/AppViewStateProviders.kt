/*
 * Carries optional view hooks for the library screen; filters default to all, currently reading
 * and downloaded.
 */
package fi.selbenix.booksappui

import fi.selbenix.booklibraryui.FeaturedHeaderViewUpdater
import fi.selbenix.booklibraryui.controllers.Filter

data class AppViewStateProviders(
    val featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null,
    val filters: List<Filter>? = listOf(Filter.ALL, Filter.CURRENTLY_READING, Filter.DOWNLOADED)
)
