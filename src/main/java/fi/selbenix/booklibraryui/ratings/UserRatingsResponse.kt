/*
 * Gson-mapped response body holding one integer rating per item Guid.
 */
package fi.selbenix.booklibraryui.ratings

import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Guid

data class UserRatingsResponse(
    @SerializedName("ratings")
    val ratings: Map<Guid, Int>
)
