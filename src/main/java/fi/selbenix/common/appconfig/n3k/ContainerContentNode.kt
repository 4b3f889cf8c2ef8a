package fi.selbenix.common.appconfig.n3k

/**
 * Child layout nodes, in order.
 */
data class ContainerContentNode(val children: List<LayoutNode>)
