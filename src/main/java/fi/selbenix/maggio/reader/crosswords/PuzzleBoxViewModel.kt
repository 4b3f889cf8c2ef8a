package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect

/**
 * The state of one box on screen: where it is, its colour and focus, and the character in it.
 */
class PuzzleBoxViewModel(
    val idx: Int,
    val id: String,
    val rect: Rect,
    var backgroundColor: Int,
    var hasFocus: Boolean,
    var char: String
)
