package fi.selbenix.booklibrary.feed

import com.google.gson.annotations.SerializedName

/**
 * What the feed holds under "data". A feed may leave out albums.
 */
data class Data(
    @SerializedName("books") val books: List<RemoteBook>,
    @SerializedName("book_lists") val bookLists: List<BookList>,
    @SerializedName("compositions") val compositions: List<CompositionDescription>,
    @SerializedName("albums") val albums: List<RemoteBook>?,
)
