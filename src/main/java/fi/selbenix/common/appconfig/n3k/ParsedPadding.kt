package fi.selbenix.common.appconfig.n3k

/**
 * Padding with every side set; a side that was not given is 0.
 */
data class ParsedPadding(
    val top: Double,
    val right: Double,
    val bottom: Double,
    val left: Double,
)
