/*
 * A one-method hook the integrator implements to show an article by its id.
 */
package fi.selbenix.booklibraryui

/**
 * Opens the article that a book's details link to.
 */
interface ArticleOpener {
    fun openArticle(id: String)
}
