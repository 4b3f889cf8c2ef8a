/*
 * Sealed with two cases, so a when over it must cover both. ColorVariantsOrReferenceDeserializer
 * chooses which case to build.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * A colour given either directly, for light and dark themes, or as a reference to be evaluated.
 */
sealed class ColorVariantsOrReference {
    data class Variants(val light: String, val dark: String) : ColorVariantsOrReference()

    data class Reference(val ref: ExpressionTreeReference) : ColorVariantsOrReference()
}
