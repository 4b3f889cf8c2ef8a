/*
 * Holds one library item's identifying and display fields as an immutable value with data-class
 * equality and copy.
 */
package fi.selbenix.booklibrary.library

import fi.selbenix.booklibrary.feed.MediaKind
import fi.selbenix.common.Guid

data class Book(
    val guid: Guid,
    val bookListNames: List<String>,
    val title: String,
    val author: String,
    val isFree: Boolean,
    val isPodcast: Boolean,
    val kind: MediaKind
)
