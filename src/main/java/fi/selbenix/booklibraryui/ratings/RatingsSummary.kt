/*
 * Holds a Gson-mapped rating count and mean, with the mean formatted for display.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName

data class RatingsSummary(
    @SerializedName("count")
    val count: Int,
    @SerializedName("mean")
    val mean: Double
) {

    /**
     * One decimal place, so a mean of 4.27 shows as "4.3".
     */
    val formattedMean: String
        get() = "%.1f".format(mean)

}
