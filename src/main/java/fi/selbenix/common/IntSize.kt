/*
 * Immutable pair of an integer width and height, with value equality.
 */
package fi.selbenix.common

data class IntSize(val width: Int, val height: Int)
