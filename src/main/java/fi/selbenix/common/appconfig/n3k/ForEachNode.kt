/*
 * Pairs container content with a source expression and an optional condition expression.
 */
package fi.selbenix.common.appconfig.n3k

data class ForEachNode(
    val content: ContainerContentNode,
    val includeIf: ExpressionTreeNode?,
    val source: ExpressionTreeNode,
)
