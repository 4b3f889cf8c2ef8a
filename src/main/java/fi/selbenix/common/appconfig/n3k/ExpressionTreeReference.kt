/*
 * A named reference that may be followed by a chain of specifiers.
 */
package fi.selbenix.common.appconfig.n3k

data class ExpressionTreeReference(
    val name: String,
    val specifier: ExpressionTreeReferenceSpecifier?
)
