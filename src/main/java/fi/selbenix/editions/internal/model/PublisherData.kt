/*
 * Holds the publisher's display name, read from the JSON key PublisherDisplayName.
 */
package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

internal data class PublisherData(
        @SerializedName("PublisherDisplayName")
        val publisherDisplayName: String?
)
