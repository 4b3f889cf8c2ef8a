/*
 * Names the two directions along which a crossword word runs.
 */
package fi.selbenix.maggio.reader.crosswords

/**
 * The direction words are filled in.
 */
enum class CrosswordsOrientation {
    HORIZONTAL,
    VERTICAL,
}
