/*
 * Gson model pairing an identifier with its type name, read from the identifier_type and
 * identifier keys.
 */
package fi.selbenix.booklibraryui.metadata

import com.google.gson.annotations.SerializedName

data class ExternalId(
        @SerializedName(value = "identifier_type")
        val identifierType: String,
        @SerializedName(value = "identifier")
        val identifier: String
)
