/*
 * Pairs an identifier with its type string, as read from JSON.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName

data class ExternalId (
        @SerializedName("identifier_type") val identifierType: String,
        @SerializedName("identifier") val identifier: String
)
