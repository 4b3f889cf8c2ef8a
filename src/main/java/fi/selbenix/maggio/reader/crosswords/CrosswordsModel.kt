/*
 * Builds a crossword's boxes from its row strings and answers geometry and word questions about
 * them. Every row is padded to the widest row, so a box's index is always row times columnCount
 * plus column, and rect, Box.neighbor and wordForBox all rely on that formula. A word is a
 * straight run of active boxes, found by walking back to its start and then forward.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF

/**
 * A crossword on a page: a grid of square boxes whose rows are given top-down as strings, '#' for
 * a blocked square and any other character for a box to fill. Positions are in page points; box ids
 * are their indexes in boxes, row by row.
 */
class CrosswordsModel(
    val id: String,
    private val left: Float,
    private val top: Float,
    private val boxSize: Float,
    private val rows: List<String>
) {
    /**
     * The widest row sets the column count; an empty rows list gives 0 and so no boxes at all.
     */
    private val columnCount = rows.maxOfOrNull { it.length } ?: 0

    /**
     * Rows shorter than columnCount are padded with inactive boxes: with rows "ab" and "c", the
     * box at row 1, column 1 is index 3 and inactive.
     */
    val boxes: List<Box> = rows.flatMapIndexed { row, cells ->
        (0 until columnCount).map { column ->
            Box(row * columnCount + column, row, column, cells.getOrElse(column) { '#' } != '#')
        }
    }

    fun rect() = RectF(left, top, left + columnCount * boxSize, top + rows.size * boxSize)

    /**
     * The ids of the boxes of the word that the box at idx belongs to, in reading order.
     */
    fun wordForBox(idx: Int, orientation: CrosswordsOrientation): Iterable<String> {
        // Walks back from idx until the previous box is off the grid or blocked, leaving first on
        // the word's first box.
        var first = idx
        while (true) {
            first = boxes[first].prevNeighbor(orientation) ?: break
        }
        return generateSequence(first) { boxes[it].nextNeighbor(orientation) }.map { boxes[it].id }.toList()
    }

    inner class Box(private val idx: Int, private val row: Int, private val column: Int, val active: Boolean) {
        val id: String = idx.toString()

        fun rect() = RectF(
            left + column * boxSize,
            top + row * boxSize,
            left + (column + 1) * boxSize,
            top + (row + 1) * boxSize
        )

        fun nextNeighbor(orientation: CrosswordsOrientation): Int? = neighbor(orientation, 1)

        fun prevNeighbor(orientation: CrosswordsOrientation): Int? = neighbor(orientation, -1)

        /**
         * The index of the box step places away in the orientation, or null where the word ends.
         */
        private fun neighbor(orientation: CrosswordsOrientation, step: Int): Int? {
            val neighborRow = if (orientation == CrosswordsOrientation.VERTICAL) row + step else row
            val neighborColumn = if (orientation == CrosswordsOrientation.HORIZONTAL) column + step else column
            if (neighborRow !in rows.indices || neighborColumn !in 0 until columnCount) {
                return null
            }
            val neighborIdx = neighborRow * columnCount + neighborColumn
            return neighborIdx.takeIf { boxes[it].active }
        }
    }
}
