/*
 * Callbacks through which a puzzle view reports the user's edits, taps and navigation.
 */
package fi.selbenix.maggio.reader.crosswords

/**
 * What the user does on a puzzle view.
 */
interface PuzzleViewListener {
    fun charChanged(boxId: String, char: String)
    fun boxTapped(boxId: String)
    fun switchOrientation()
    fun goBack()
}
