package fi.selbenix.common.appconfig.n3k

/**
 * Padding as declared on an element; a side that was not given is null.
 */
data class ElementPadding(
    val top: Double?,
    val right: Double?,
    val bottom: Double?,
    val left: Double?,
)
