/*
 * Reads the issue list token by token with Gson's JsonReader, without building a tree of the whole
 * document. parse walks the top-level object and hands each array element to parseIssue.
 * parseIssue collects the known fields and the accepted variant names, builds the RemoteIssue,
 * resets the selector and feeds it those variants. Only then does the onRemoteIssue hook see the
 * issue.
 */
package fi.selbenix.editions.internal.io

import com.google.gson.stream.JsonReader
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.editions.internal.model.RemoteIssue
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Streams an issue list, `{"issues": [{"guid": ..., "variants": {"phone": {...}}}, ...]}`, handing
 * each issue to onRemoteIssue once the variants the selector wants have been offered to it by name.
 * Unknown keys are skipped.
 */
abstract class IssuesJsonStreamParser(private val variantSelector: VariantSelector) {

    interface VariantSelector {
        fun onVariant(issue: RemoteIssue, variant: RemoteIssue.Variant)
        fun shouldParseVariant(variantName: String): Boolean
        fun reset()
    }

    /**
     * Called with the reader just past the issue's closing brace, so advancing the reader here
     * would consume the following elements. The default ignores every issue.
     */
    open fun onRemoteIssue(reader: JsonReader?, issue: RemoteIssue?) {}

    fun parse(inputStream: InputStream) {
        // use closes the JsonReader, and with it the wrapped reader and stream, even when parsing
        // throws.
        JsonReader(InputStreamReader(inputStream, Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                if (reader.nextName() == "issues") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // An issue without a guid or publish date throws out of parse, so the
                        // remaining issues are never read.
                        onRemoteIssue(reader, parseIssue(reader))
                    }
                    reader.endArray()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    private fun parseIssue(reader: JsonReader): RemoteIssue {
        val fields = mutableMapOf<String, String>()
        var isAvailableFree = false
        val variants = mutableListOf<RemoteIssue.Variant>()
        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "is_available_free" -> isAvailableFree = reader.nextBoolean()
                "variants" -> {
                    reader.beginObject()
                    while (reader.hasNext()) {
                        val variantName = reader.nextName()
                        // Each variant's body is skipped and only its name is kept. For example,
                        // phone and tablet with a selector that accepts only tablet yield one
                        // Variant named tablet.
                        reader.skipValue()
                        if (variantSelector.shouldParseVariant(variantName)) {
                            variants.add(RemoteIssue.Variant(variantName))
                        }
                    }
                    reader.endObject()
                }
                "guid", "product_tag", "product_name", "organization_tag", "publish_date" -> fields[name] = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        // product_tag and product_name default to empty strings and organization_tag stays null. A
        // missing guid, or a publish date that parseWithoutTimeZone turns into null, throws.
        val issue = RemoteIssue(
            guid = fields["guid"] ?: throw IllegalArgumentException("Issue without guid"),
            productTag = fields["product_tag"] ?: "",
            productName = fields["product_name"] ?: "",
            organizationTag = fields["organization_tag"],
            publishDate = DateFormatProvider.parseWithoutTimeZone(fields["publish_date"]) ?: throw IllegalArgumentException("Issue without publish_date"),
            isAvailableFree = isAvailableFree
        )
        // Reset comes after the issue is built, because onVariant needs it, and before the
        // variants, so nothing from the previous issue carries over.
        variantSelector.reset()
        variants.forEach { variantSelector.onVariant(issue, it) }
        return issue
    }
}
