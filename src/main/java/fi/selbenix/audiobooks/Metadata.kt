/*
 * Saves a book's details as a UTF-8 JSON document in a DataStore and rebuilds them from it. save
 * writes every field. loadFromFile in the companion reads the bytes back and accepts either an
 * items array of objects or a urls array of plain strings. It returns null instead of throwing
 * when nothing is stored or parsing fails. The loaded instance keeps the same DataStore, so a
 * later save overwrites the document it came from.
 */
package fi.selbenix.audiobooks

import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.files.DataStore
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.nio.charset.Charset

/**
 * Fields are mutable so callers can change them and then call save; after loading, items is null
 * when no tracks are stored, never an empty list.
 */
class Metadata(
    val guid: Guid,
    private val dataStore: DataStore,
    var archiveVersion: Int = 0,
    var items: MutableList<ItemMetadata>? = null,
    var title: String? = null,
    var author: String? = null,
    var coverUrl: URL? = null,
    var isMusic: Boolean = false
) {

    /**
     * Follows archiveVersion, which a new book gets when its download starts.
     */
    val hasArchiveVersion: Boolean get() = archiveVersion > 0

    val coverFilename: String?
        get() = coverUrl?.filename

    /**
     * JSONObject.put with a null value drops the key, so a null title, author, cover URL or item
     * guid is simply absent from the JSON; on load, title and author then come back as empty
     * strings rather than null.
     */
    fun save() {
        val json = JSONObject()
        json.put("guid", guid.toString())
        items?.let { items ->
            val itemsArray = JSONArray()
            for (item in items) {
                val itemJson = JSONObject()
                itemJson.put("url", item.url.toString())
                itemJson.put("duration", item.duration)
                itemJson.put("length", item.length)
                itemJson.put("title", item.title)
                itemJson.put("artist", item.artist)
                itemJson.put("guid", item.guid?.toString())
                itemsArray.put(itemJson)
            }
            json.put("items", itemsArray)
        }
        json.put("archiveVersion", archiveVersion)
        json.put("title", title)
        json.put("author", author)
        json.put("coverUrl", coverUrl?.toString())
        json.put("isMusic", isMusic)
        dataStore.write(json.toString().toByteArray(Charset.forName("UTF-8")))
    }

    companion object {
        /**
         * Returns null when the store has no content, when Guid.newGuid rejects the stored guid,
         * or on any exception such as malformed JSON or a bad URL, which is logged.
         */
        fun loadFromFile(dataStore: DataStore): Metadata? {
            val content = dataStore.read() ?: return null

            try {
                val json = JSONObject(String(content, Charset.forName("UTF-8")))
                val guid = Guid.newGuid(json.getString("guid")) ?: return null

                var items: MutableList<ItemMetadata>? = null

                // The items array wins when both items and urls exist; an empty array in either
                // case leaves items null.
                if (json.has("items")) {
                    val itemsArray = json.getJSONArray("items")

                    if (itemsArray.length() > 0) {
                        items = mutableListOf()
                        for (i in 0 until itemsArray.length()) {
                            val jsonItem = itemsArray.getJSONObject(i)
                            val item = ItemMetadata(
                                url = URL(jsonItem.getString("url")),
                                duration = jsonItem.optInt("duration"),
                                length = jsonItem.optLong("length", 0L),
                                title = jsonItem.optString("title", null),
                                artist = jsonItem.optString("artist", null),
                                guid = jsonItem.optString("guid", null)?.let { Guid.newGuid(it) }
                            )
                            items.add(item)
                        }
                    }
                } else if (json.has("urls")) {
                    val urlsArray = json.getJSONArray("urls")

                    if (urlsArray.length() > 0) {
                        items = mutableListOf()
                        for (i in 0 until urlsArray.length()) {
                            val item = ItemMetadata(
                                url = URL(urlsArray.getString(i)),
                                length = 0L
                            )
                            items.add(item)
                        }
                    }

                }
                return Metadata(
                    guid = guid,
                    archiveVersion = json.optInt("archiveVersion"),
                    items = items,
                    title = json.optString("title"),
                    author = json.optString("author"),
                    isMusic = json.optBoolean("isMusic"),
                    // A missing cover URL is read back as an empty string
                    coverUrl = json.optString("coverUrl").takeIf { it.isNotEmpty() }?.let { URL(it) },
                    dataStore = dataStore
                )
            } catch (e: Exception) {
                Log.error("Reading audiobook metadata failed.", e)
                return null
            }
        }
    }
}
