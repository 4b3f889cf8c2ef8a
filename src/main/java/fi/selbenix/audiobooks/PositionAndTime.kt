/*
 * Pairs a Position with a time value as one immutable record.
 */
package fi.selbenix.audiobooks

data class PositionAndTime(val position: Position, val time: Long)
