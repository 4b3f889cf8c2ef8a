package fi.selbenix.common.appconfig.n3k

/**
 * The top-level layout nodes of a template, in order.
 */
data class TemplateBody(val nodes: List<LayoutNode>)
