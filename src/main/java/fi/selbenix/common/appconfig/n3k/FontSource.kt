/*
 * Describes one font file together with its style and numeric weight.
 */
package fi.selbenix.common.appconfig.n3k

data class FontSource(val file: String, val style: FontStyle, val weight: Int)
