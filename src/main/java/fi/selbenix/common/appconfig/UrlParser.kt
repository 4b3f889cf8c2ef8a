/*
 * A Gson deserializer for URL fields that runs the URL constructor inside tryCatch, so a malformed
 * address becomes null.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.tryCatch
import java.lang.reflect.Type
import java.net.URL

/**
 * A malformed address gives a null field rather than failing the whole parse.
 */
class UrlParser : JsonDeserializer<URL> {
    /**
     * asString is called outside tryCatch, so only exceptions from the URL constructor turn into
     * null.
     */
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): URL? =
        json?.asString?.let { tryCatch { URL(it) } }
}
