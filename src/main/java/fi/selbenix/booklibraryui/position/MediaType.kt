/*
 * The two media kinds; their serialized names are the constant names in lowercase.
 */
package fi.selbenix.booklibraryui.position

/**
 * Which format of a book a position is in; written as "epub" and "audio" by MediaTypeSerialization.
 */
enum class MediaType {
    EPUB,
    AUDIO,
}
