/*
 * Parses the content feed JSON file into a snapshot of books, book lists, compositions and albums.
 * It sorts books and turns a missing album list into an empty one.
 */
package fi.selbenix.booklibrary.feed

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File

class LibraryContentFeed private constructor(
        internal val books: List<RemoteBook>,
        internal val bookLists: List<BookList>,
        internal val compositions: List<CompositionDescription>,
        internal val albums: List<RemoteBook>
) {
    /**
     * Computed once, on first access; books come first, then albums.
     */
    val allRemoteBooks by lazy { (books + albums) }

    companion object {
        /**
         * Copies the shared Gson setup and adds a custom deserializer for RecommendationsRequests.
         */
        private val gson: Gson = GsonProvider.defaultGson.run {
            newBuilder().run {
                registerTypeAdapter(RecommendationsRequests::class.java, RecommendationsDeserializer())
                create()
            }
        }

        internal fun parse(contentFeedFile: File): LibraryContentFeed? {
            return try {
                val feed = gson.fromJson(Helpers.loadStringFromDisk(contentFeedFile), Feed::class.java)
                LibraryContentFeed(
                    feed.data.books.sortedWith(RemoteBookComparator),
                    feed.data.bookLists,
                    feed.data.compositions,
                    feed.data.albums ?: emptyList()
                )
            } catch (e: Exception) {
                // Any read or parse failure is logged and yields null instead of throwing.
                Log.error(e)
                null
            }
        }
    }
}
