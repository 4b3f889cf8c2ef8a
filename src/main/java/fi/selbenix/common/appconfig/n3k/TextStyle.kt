package fi.selbenix.common.appconfig.n3k

/**
 * Each property is null when the style does not set it.
 */
data class TextStyle(
    val fontFamily: String?,
    val fontSize: Double?,
    val fontStyle: FontStyle?,
    val color: ColorVariantsOrReference?,
)
