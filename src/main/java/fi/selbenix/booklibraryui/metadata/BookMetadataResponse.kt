/*
 * Gson envelope whose top-level "data" object becomes a BookMetadata.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName

data class BookMetadataResponse(
        @SerializedName(value = "data")
        val metadata: BookMetadata
)
