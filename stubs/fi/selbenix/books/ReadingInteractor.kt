/*
 * Part of the stand-in for the e-book reader engine (see Library.kt): the open book's pages as the
 * reading screen lays them out.
 */
package fi.selbenix.books

interface ReadingInteractor {
    /**
     * The position the book was opened at, or the one the user has since turned to.
     */
    val currentPositionMarker: PositionMarker?

    fun getPageIndexForPositionMarker(positionMarker: PositionMarker): Int
}
