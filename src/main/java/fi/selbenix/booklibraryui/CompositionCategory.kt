package fi.selbenix.booklibraryui

/**
 * Describes a category by a composition name, with equality and hashing by that name.
 */
data class CompositionCategory(val compositionName: String) : CategoryDescription()
