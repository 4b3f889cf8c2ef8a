/*
 * Bundles the editions service with the token that reports when its initialization finishes.
 */
package fi.selbenix.booklibrary.library

import fi.selbenix.editions.Editions

data class EditionsBooksContext(
    val editions: Editions,
    val initToken: EditionsInitToken
)
