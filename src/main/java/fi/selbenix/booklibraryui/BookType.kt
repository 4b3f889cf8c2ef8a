/*
 * The three opening formats, as passed to onDidOpenBook.
 */
package fi.selbenix.booklibraryui

/**
 * The format in which a book is opened.
 */
enum class BookType {
    EPUB, AUDIOBOOK, EDITION
}
