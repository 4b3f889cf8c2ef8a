package fi.selbenix.common.appconfig.n3k

/**
 * A single content node with optional padding, background colour and text style applied to it.
 */
data class StylingContentNode(
    val content: LayoutNode,
    val padding: ElementPadding?,
    val background: ColorVariantsOrReference?,
    val textStyle: TextStyle?,
)
