/*
 * Implements the display information interface over an issue catalog that it keeps.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.EditionDisplayInfoProvider
import fi.selbenix.editions.internal.catalog.IssueCatalog

internal class EditionDisplayInfoProviderImpl(
    private val issueCatalog: IssueCatalog
) : EditionDisplayInfoProvider
