/*
 * Re-exports Kotlin's regex match group types under this package's own names.
 */
package fi.selbenix.kotlin.text

public typealias MatchGroup = kotlin.text.MatchGroup
public typealias MatchGroupCollection = kotlin.text.MatchGroupCollection
public typealias MatchNamedGroupCollection = kotlin.text.MatchNamedGroupCollection
