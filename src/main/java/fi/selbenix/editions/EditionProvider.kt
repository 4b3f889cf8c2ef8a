/*
 * Edition ids through a callback: all of them, one product's, or one product's within an
 * organization.
 */
package fi.selbenix.editions

import java.util.UUID

/**
 * The editions of the catalog.
 */
interface EditionProvider {
    fun allEditions(callback: (Array<UUID>) -> Unit)

    fun editionsForProduct(productTag: String, callback: (Array<UUID>) -> Unit)

    fun editionsForProductInOrganization(productTag: String, organizationTag: String, callback: (Array<UUID>) -> Unit)
}
