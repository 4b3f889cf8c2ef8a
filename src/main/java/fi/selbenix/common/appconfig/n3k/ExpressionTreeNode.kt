/*
 * Binary expression tree: each leaf wraps an ExpressionTreeAtom, and each inner node applies an
 * operator to exactly two subtrees.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ExpressionTreeNode {
    data class Atom(
        val atom: ExpressionTreeAtom
    ) : ExpressionTreeNode()

    data class Operation(
        val op: ExpressionOperator,
        val p1: ExpressionTreeNode,
        val p2: ExpressionTreeNode
    ) : ExpressionTreeNode()

    val asAtom: Atom? get() = this as? Atom
    val asOperation: Operation? get() = this as? Operation
}
