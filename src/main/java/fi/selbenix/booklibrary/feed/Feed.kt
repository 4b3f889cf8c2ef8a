/*
 * Top-level JSON wrapper whose only field holds the feed contents.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName

data class Feed (
        @SerializedName("data") val data: Data
)
