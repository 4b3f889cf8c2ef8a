/*
 * Pairs a chosen position marker with whether the user was asked.
 */
package fi.selbenix.books

data class PositionChoiceResult(val positionMarker: PositionMarker, val didAskUser: Boolean)
