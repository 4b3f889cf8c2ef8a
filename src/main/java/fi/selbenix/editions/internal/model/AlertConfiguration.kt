package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

/**
 * An alert delivered with the authorization response.
 */
internal data class AlertConfiguration(
        @SerializedName("title")
        val title: String?,
        @SerializedName("message")
        val message: String?
)
