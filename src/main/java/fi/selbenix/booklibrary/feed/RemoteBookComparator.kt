package fi.selbenix.booklibrary.feed

/**
 * Orders remote books by title, ignoring case, and breaks ties by author or artist.
 */
object RemoteBookComparator : Comparator<RemoteBook> {
    override fun compare(lhs: RemoteBook, rhs: RemoteBook): Int {
        val title1 = lhs.title.lowercase()
        val title2 = rhs.title.lowercase()
        var comparison = title1.compareTo(title2)
        // Author breaks a tie only when both sides have one, so "Dune" with no author and "dune"
        // by "Herbert" compare as 0.
        if (title1 == title2) {
            val authorOrArtist1 = lhs.authorOrArtist?.lowercase()
            if (authorOrArtist1 != null) {
                val authorOrArtist2 = rhs.authorOrArtist?.lowercase()
                if (authorOrArtist2 != null) {
                    comparison = authorOrArtist1.compareTo(authorOrArtist2)
                }
            }
        }
        return comparison
    }
}
