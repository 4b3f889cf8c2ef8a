package fi.selbenix.booklibraryui.recommendations

import com.google.gson.annotations.SerializedName

/** GSON representation of a recommendations response body. */
data class RecommendationsResponse(

    @SerializedName("results")
    val results: List<Recommendations>
)
