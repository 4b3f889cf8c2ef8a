/*
 * Implements the cover address interface over an issue catalog that it keeps.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionCoverUrlProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

internal class EditionCoverUrlProviderImpl(
    private val issueCatalog: IssueCatalog
) : EditionCoverUrlProvider
