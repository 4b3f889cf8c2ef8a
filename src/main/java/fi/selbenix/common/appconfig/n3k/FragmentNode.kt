/*
 * Pairs a source expression with an optional condition expression.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentNode(val includeIf: ExpressionTreeNode?, val source: ExpressionTreeNode)
