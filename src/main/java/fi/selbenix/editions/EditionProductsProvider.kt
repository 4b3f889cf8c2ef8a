/*
 * Product tags arrive through a callback; display names, and an edition's tag, which may be null,
 * come synchronously.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * The products (publications) the catalog's editions belong to.
 */
interface EditionProductsProvider {
    fun productTags(callback: (Array<String>) -> Unit)

    fun displayNameForProduct(productTag: String): String

    fun productTagForEdition(editionId: UUID): String?
}
