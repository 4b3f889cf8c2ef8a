package fi.selbenix.common.appconfig.n3k

/**
 * A whole layout: the fonts it uses, its named fragments and its template body.
 */
data class LayoutSpecification(
    val fonts: List<FontFamily>,
    val fragments: List<FragmentLayout>,
    val body: TemplateBody,
)
