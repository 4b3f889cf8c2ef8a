package fi.selbenix.audiobooks

import fi.selbenix.common.Guid

import java.net.URL

/**
 * A representation of the (remote) metadata for an item.
 *
 * @property url The manifest's item URL
 * @property duration The item's duration, if it has a temporal dimension
 * @property length The item length as reported upstream (length of the content)
 * @property title The title upstream
 * @property artist The artist(s) upstream
 * @property guid The item's GUID
 */
data class ItemMetadata(
    val url: URL,
    val duration: Int? = null,
    val length: Long,
    val title: String? = null,
    val artist: String? = null,
    val guid: Guid? = null
)
