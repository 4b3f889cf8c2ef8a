/*
 * Gson adapter that keeps a JSON value as its JSON text.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * Reads a JSON value as its raw JSON text, and writes such text back as JSON.
 */
internal class RawJsonAdapter : TypeAdapter<String>() {
    /**
     * Any value, objects and arrays included, is re-serialized compactly, so the original
     * whitespace is lost.
     */
    override fun read(reader: JsonReader): String = JsonParser.parseReader(reader).toString()

    override fun write(writer: JsonWriter, value: String?) {
        // jsonValue writes the text unchanged, so it must already be valid JSON.
        writer.jsonValue(value)
    }
}
