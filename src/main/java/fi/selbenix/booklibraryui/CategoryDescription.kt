package fi.selbenix.booklibraryui

/**
 * What a category of the all-books screen opens: a list of books or a composition.
 */
sealed class CategoryDescription
