/*
 * Gson model of the summaries feed, holding a rating summary for each book Guid.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Guid

data class RatingsSummariesResponse(
    @SerializedName("summaries") val summaries: Map<Guid, RatingsSummary>,
)
