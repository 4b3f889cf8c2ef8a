/*
 * Works as a Gson deserializer that wraps the element's JSON text in RecommendationsRequests
 * instead of mapping its fields.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Keeps the request object as it stands in the feed, as JSON text, so it can be posted unchanged.
 */
class RecommendationsDeserializer : JsonDeserializer<RecommendationsRequests> {
    /**
     * toString on a JsonElement gives compact JSON, so the content is kept but not the feed's
     * spacing.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): RecommendationsRequests =
        RecommendationsRequests(json.toString())
}
