/*
 * Carries an optional top-level title and library filters; both default to null.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.controllers.Filter

data class BookLibraryUiConfiguration(
    val topLevelTitle: String? = null,
    val libraryFilters: List<Filter>? = null,
)
