/*
 * A sealed tree of layout nodes. Each case wraps the content that LayoutNodeDeserializer reads
 * from a single JSON key.
 */
package fi.selbenix.common.appconfig.n3k

sealed class LayoutNode {
    data class Container(val container: ContainerContentNode) : LayoutNode()

    data class Styling(val styling: StylingContentNode) : LayoutNode()

    data class ForEach(val forEach: ForEachNode) : LayoutNode()

    data class Fragment(val fragment: FragmentNode) : LayoutNode()

    /**
     * Text whose value is the result of the expression.
     */
    data class Text(val text: ExpressionTreeNode) : LayoutNode()
}
