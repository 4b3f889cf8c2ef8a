/*
 * Models one step of a reference chain: a member name, an index expression, or a call with
 * argument expressions. Each step links to the next through specifier, and null ends the chain.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeReferenceSpecifier {
    data class Name(
        val name: String,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false
    ) : ExpressionTreeReferenceSpecifier()

    data class Index(
        val value: ExpressionTreeNode,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false
    ) : ExpressionTreeReferenceSpecifier()

    data class Call(
        val parameters: ArrayList<ExpressionTreeNode>,
        val specifier: ExpressionTreeReferenceSpecifier?,
        val optional: Boolean = false
    ) : ExpressionTreeReferenceSpecifier()

    val asName: Name? get() = this as? Name
    val asIndex: Index? get() = this as? Index
    val asCall: Call? get() = this as? Call

    /**
     * Each subtype declares its own optional field, so the value is read per case. Because the
     * class is sealed, the when needs no else branch.
     */
    val isOptional: Boolean
        get() = when (this) {
            is Name -> optional
            is Index -> optional
            is Call -> optional
        }
}
