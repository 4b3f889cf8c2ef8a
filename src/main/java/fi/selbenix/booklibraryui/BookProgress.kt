/*
 * Combines an ebook position and an audiobook position into one fraction between 0 and 1 by taking
 * the larger of the two. A completed book whose progress is near zero counts as fully read. A
 * separate check tells whether a value means reading is under way.
 */
package fi.selbenix.booklibraryui

import androidx.core.math.MathUtils
import fi.selbenix.audiobooks.Position
import fi.selbenix.books.PositionMarker
import kotlin.math.max

class BookProgress(
    epubPosition: PositionMarker?,
    audiobookPosition: Position?,
    isCompleted: Boolean
) {
    val progress: Double = combinedProgress(epubPosition, audiobookPosition, isCompleted)

    companion object {
        private const val EPSILON = 0.0001

        fun combinedProgress(
            epubPosition: PositionMarker?,
            audiobookPosition: Position?,
            isCompleted: Boolean
        ): Double {
            val epubProgress = epubProgress(epubPosition, isCompleted)
            val audiobookProgress = audiobookProgress(audiobookPosition, isCompleted)

            return MathUtils.clamp(max(epubProgress, audiobookProgress), 0.0, 1.0)
        }

        private fun epubProgress(epubPosition: PositionMarker?, isCompleted: Boolean) =
            epubPosition?.progress?.progress(isCompleted) ?: 0.0

        private fun audiobookProgress(audiobookPosition: Position?, isCompleted: Boolean) =
            audiobookPosition?.progress?.progress(isCompleted) ?: 0.0

        // Only values below EPSILON are raised to 1.0 on completion, so a completed book at 0.4
        // stays 0.4 while one at 0.0 gives 1.0.
        private fun Double.progress(isCompleted: Boolean) = if (isCompleted && this < EPSILON) 1.0 else this

        fun isCurrentlyReading(progress: Double) = progress > EPSILON && progress < 1.0
    }
}
