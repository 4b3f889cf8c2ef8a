/*
 * Adds a by-name group lookup that works only when the collection is a MatchNamedGroupCollection
 * and throws UnsupportedOperationException for any other collection.
 */
package fi.selbenix.kotlin.text.jdk8

import fi.selbenix.kotlin.text.MatchGroup
import fi.selbenix.kotlin.text.MatchGroupCollection
import fi.selbenix.kotlin.text.MatchNamedGroupCollection

public fun MatchGroupCollection.get(name: String): MatchGroup? =
    (this as? MatchNamedGroupCollection ?: throw UnsupportedOperationException("Retrieving groups by name is not supported on this platform.")).get(name)
