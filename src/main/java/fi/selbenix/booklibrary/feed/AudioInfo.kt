/*
 * Implementers supply only the raw audio object and kind string. The kind and the audioItems are
 * worked out again from them on every read, the kind through MediaKind.fromString.
 */
package fi.selbenix.booklibrary.feed

/**
 * Something the feed describes with a kind and, for audio, its items: a remote book, its download
 * info or its metadata.
 */
interface AudioInfo {
    val audio: AudioItems?
    val kindString: String?

    val kind: MediaKind
        get() = MediaKind.fromString(kindString)

    /**
     * The tracks in feed order; null when the feed gives no audio.
     */
    val audioItems: List<AudioItems.Item>?
        get() = audio?.items
}
