/*
 * Gson model of the analytics config; HttpEventLogger compiles each endpoint's body once and posts
 * it.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * The appconfig's analytics section: where each event is sent, and the Mustache template of the
 * request body.
 */
data class AnalyticsConfig(
    @SerializedName("endpoints")
    val endpoints: List<Endpoint>,
) {
    /**
     * Also serves as the key of HttpEventLogger's template map; a null contentType is sent as
     * application/json.
     */
    data class Endpoint(
        @SerializedName("url")
        val url: URL,
        /** The names of the events sent here; null sends every event. */
        @SerializedName("events")
        val events: List<String>?,
        @SerializedName("content_type")
        val contentType: String?,
        @SerializedName("body")
        val body: String,
    )
}
