/*
 * Adds width and height query parameters to an image URL, each multiplied by scale.
 */
package fi.selbenix.common.ui

import android.net.Uri

object ScaledImageUrlProvider {
    /**
     * Asks the image server for the image at width x height pixels times scale; a zero side is
     * left to the server.
     */
    fun scaledImageUrl(url: String, width: Int, height: Int, scale: Int): String {
        val builder = Uri.parse(url).buildUpon()
        if (width > 0) {
            // Example: width 100, height 0 and scale 2 add width=200 only. Query parameters
            // already in the URL are kept.
            builder.appendQueryParameter("width", (width * scale).toString())
        }
        if (height > 0) {
            builder.appendQueryParameter("height", (height * scale).toString())
        }
        return builder.build().toString()
    }
}
