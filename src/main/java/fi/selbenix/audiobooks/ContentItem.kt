package fi.selbenix.audiobooks

/**
 * An audio item of a book as the TOC is generated from it: its metadata and whether enough of its
 * download has arrived to stream it.
 */
internal data class ContentItem(val metadata: ItemMetadata, val isStreamable: Boolean)
