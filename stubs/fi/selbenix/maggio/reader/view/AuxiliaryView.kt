/*
 * Stand-in for the reader engine's auxiliary view: a view laid over a page (such as the crossword
 * overlay) at its original position, scaled from its top-left corner by originalScale.
 */
package fi.selbenix.maggio.reader.view

import android.view.View

class AuxiliaryView(internal val view: View?) {
    internal var originalX = 0
        private set
    internal var originalY = 0
        private set

    var originalScale: Float = 1f
        set(value) {
            field = value
            view?.pivotX = 0f
            view?.pivotY = 0f
            view?.scaleX = value
            view?.scaleY = value
        }

    fun setOriginalPosition(x: Int, y: Int) {
        originalX = x
        originalY = y
    }
}
