/*
 * Holds the maximum cover height in whole pixels, zero until configure runs.
 */
package fi.selbenix.audiobooks

import android.content.Context

object DimensionProvider {
    var maxCoverHeight = 0
        private set

    fun configure(context: Context) {
        maxCoverHeight = context.resources.getDimension(R.dimen.audiobooksMaxCoverHeight).toInt()
    }
}
