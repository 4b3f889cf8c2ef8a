package fi.selbenix.booklibraryui

/**
 * Gives the drawable shown at the start of a category row; id is the row's icon identifier.
 */
interface CategoryListIconProvider {
    /**
     * id may be null, and an Int must still be returned.
     */
    fun iconForCategory(id: String?): Int
}
