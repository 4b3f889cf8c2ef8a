/*
 * Holds a family name and the list of font sources for it.
 */
package fi.selbenix.common.appconfig.n3k

data class FontFamily(
    val familyName: String,
    val sources: List<FontSource>,
)
