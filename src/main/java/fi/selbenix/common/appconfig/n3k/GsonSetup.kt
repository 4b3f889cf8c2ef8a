/*
 * Registers custom JSON deserializers for the configuration types on a GsonBuilder supplied by the
 * caller. A Gson built from that builder then decodes these types through them. Deserializers that
 * recurse through their context, such as the reference specifier one, depend on the related
 * deserializers being registered on the same builder.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

/**
 * Call this before create(), because a Gson instance does not see adapters added to its builder
 * afterwards.
 */
fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    gsonBuilder.registerTypeAdapter(ColorVariantsOrReference::class.java, ColorVariantsOrReferenceDeserializer())
    gsonBuilder.registerTypeAdapter(ElementPadding::class.java, ElementPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeAtom::class.java, ExpressionTreeAtomDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionTreeNode::class.java, ExpressionTreeNodeDeserializer())
    gsonBuilder.registerTypeAdapter(ExpressionOperator::class.java, ExpressionOperatorDeserializer())
    gsonBuilder.registerTypeAdapter(
        ExpressionTreeReferenceSpecifier::class.java,
        ExpressionTreeReferenceSpecifierDeserializer(),
    )
    gsonBuilder.registerTypeAdapter(LayoutNode::class.java, LayoutNodeDeserializer())
    gsonBuilder.registerTypeAdapter(LayoutSpecification::class.java, LayoutSpecificationDeserializer())
    gsonBuilder.registerTypeAdapter(ParsedPadding::class.java, ParsedPaddingDeserializer())
    gsonBuilder.registerTypeAdapter(TemplateBody::class.java, TemplateBodyDeserializer())
    gsonBuilder.registerTypeAdapter(TextStyle::class.java, TextStyleDeserializer())
}
