/*
 * Turns a composition's ordered members into a flat list of display items that a UI can render by
 * each item's derived Type. fromLibrary walks the members in order and builds inline-list, link
 * and recommendation items itself, passing every other member to itemFromMember. Each Item works
 * out its own Type from its style and content. Two counters run through the walk: one picks the
 * next recommendations group, and the other numbers consecutive inline books and link rows.
 */
package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibrary.feed.CompositionDescription
import fi.selbenix.booklibrary.feed.CompositionMember
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibraryui.extensions.bookList
import fi.selbenix.booklibraryui.extensions.hexToArgbInt
import fi.selbenix.booklibraryui.recommendations.Recommendations
import java.net.URL

data class CompositionViewModel(val composition: CompositionDescription, val items: List<Item>) {
    data class Item(
        val title: String? = null,
        val bookListTitle: String? = null,
        val description: String? = null,
        val imageUrl: URL? = null,
        val color: Int? = null,
        val textColor: Int? = null,
        val bookList: List<BookLibraryEntry>? = null,
        val book: BookLibraryEntry? = null,
        val style: CompositionMember.Style? = null,
        val linkIcon: String? = null,
        val inlineListPosition: Int? = null,
        private val isPodcastItemEnabled: Boolean? = null,
        private val isHeader: Boolean? = null,
    ) {

        enum class Type {
            FEATURE_BOOK,
            FEATURE,
            PODCAST,
            LIST,
            LINK,
            TITLE,
            INLINE_BOOK,
            HEADER
        }

        /**
         * Elvis binds tighter than &&, so this is true only for a non-empty list whose every entry
         * is flagged as a podcast; a null list or missing metadata counts as false.
         */
        private val allEntriesArePodcasts = bookList?.isNotEmpty() ?: false && (bookList?.all { it.remoteBook.extraMetadata?.isPodcast ?: false } ?: false)

        /**
         * A style always decides the type. Without one, a book gives FEATURE_BOOK, then podcast
         * lists, then bare items become HEADER or LIST, and the rest become FEATURE. Example:
         * INLINE with title "Top" gives TITLE, and INLINE with a blank title gives INLINE_BOOK.
         */
        val type = (this.style?.let {
            when (it) {
                CompositionMember.Style.HORIZONTAL -> Type.LIST
                CompositionMember.Style.LINK -> if (bookListTitle.isNullOrBlank()) Type.TITLE else Type.LINK
                CompositionMember.Style.INLINE -> if (title.isNullOrBlank()) Type.INLINE_BOOK else Type.TITLE
            }
        }
            ?: if (book != null) Type.FEATURE_BOOK
            else if (isPodcastItemEnabled == true && allEntriesArePodcasts) Type.PODCAST
            else if (description.isNullOrBlank() && imageUrl == null) {
                if (isHeader == true) Type.HEADER else Type.LIST
            } else Type.FEATURE)

        /**
         * For example, title "Summer" with list "summer-reads" is true; identical or blank titles
         * are false.
         */
        val hasBothTitles = !title.isNullOrBlank() && !bookListTitle.isNullOrBlank() && title != bookListTitle
    }

    companion object {
        fun fromLibrary(
            bookLibrary: BookLibrary,
            composition: CompositionDescription,
            recommendations: List<List<Recommendations>>?,
            isPodcastItemEnabled: Boolean,
            addHeaderItem: Boolean
        ): CompositionViewModel {
            val items = mutableListOf<Item>()
            // This item carries no description or image, so its type resolves to HEADER.
            if (addHeaderItem) {
                items.add(Item(isHeader = true))
            }

            // Advances once per recommendations member, even when that group is missing.
            var recommendationsIndex = 0
            // Numbers inline books and link rows; it restarts at an inline title, a list-less link
            // or any member-built item.
            var inlineListIndex = 0

            composition.members.forEach {
                // An unresolved list adds nothing at all, not even the title row; otherwise the
                // books follow the title numbered from 0.
                if (it.style == CompositionMember.Style.INLINE) {
                    val books = bookLibrary.bookList(it.bookListName)
                    if (books != null) {
                        items.add(Item(title = it.title, style = it.style))
                        inlineListIndex = 0
                        books.forEach { book ->
                            items.add(Item(book = book, style = it.style, inlineListPosition = inlineListIndex))
                            inlineListIndex++
                        }
                    }

                    return@forEach
                } else if (it.style == CompositionMember.Style.LINK && it.bookListName.isNullOrBlank().not()) {
                    // Consecutive linked members share the counter, so three links in a row get
                    // positions 0, 1 and 2.
                    items.add(Item(title = it.title, bookListTitle = it.bookListName, style = it.style, inlineListPosition = inlineListIndex))
                    inlineListIndex++
                    return@forEach
                } else if (it.style == CompositionMember.Style.LINK && it.bookListName.isNullOrBlank()) {
                    // Without a list name this becomes a TITLE row and starts numbering again.
                    items.add(Item(title = it.title, style = it.style))
                    inlineListIndex = 0
                    return@forEach
                } else if (it.customerRecommendations != null) {
                    // A missing group adds nothing. The items have no style, description or image,
                    // so each resolves to LIST.
                    items.addAll(recommendations?.getOrNull(recommendationsIndex)?.map { recommendations ->
                        Item(
                            bookListTitle = recommendations.title,
                            // Recommended books missing from the library are skipped
                            bookList = recommendations.recommendations.mapNotNull { guid -> bookLibrary.book(guid) }
                        )
                    } ?: listOf())
                    recommendationsIndex++
                    return@forEach
                }

                // A member that resolves to neither a book id nor a list is dropped, and the
                // counter is not reset.
                val item = itemFromMember(it, bookLibrary, isPodcastItemEnabled) ?: return@forEach
                items.add(item)

                inlineListIndex = 0
            }

            return CompositionViewModel(composition, items)
        }

        /**
         * Returns null when there is no composition model or no name matches. Passing null
         * recommendations makes recommendation members add nothing.
         */
        fun fromLibrary(bookLibrary: BookLibrary, name: String?, isPodcastItemEnabled: Boolean, addHeaderItem: Boolean): CompositionViewModel? {
            return bookLibrary
                .compositionModel
                ?.compositions
                ?.firstOrNull { it.name == name }
                ?.let { fromLibrary(bookLibrary, it, null, isPodcastItemEnabled, addHeaderItem) }
        }
    }
}

/**
 * Builds an item only when the member has a book id or a list that resolves; otherwise it returns
 * null.
 */
internal fun itemFromMember(member: CompositionMember, bookLibrary: BookLibrary, isPodcastItemEnabled: Boolean): CompositionViewModel.Item? {
    val bookId = member.bookId
    val books = bookLibrary.bookList(member.bookListName)
    return if (bookId != null || books != null) {
        CompositionViewModel.Item(
            title = member.title,
            bookListTitle = if (member.style == CompositionMember.Style.HORIZONTAL) member.title else member.bookListName,
            description = member.description,
            imageUrl = member.imageUrl,
            color = member.color?.hexToArgbInt,
            textColor = member.textColor?.let { textColor ->
                if (textColor.isNotBlank()) {
                     // A blank colour string yields null rather than being parsed.
                     textColor.hexToArgbInt
                } else null
            },
            bookList = books,
            book = if (bookId != null) bookLibrary.book(bookId) else null,
            style = member.style,
            linkIcon = member.linkIcon,
            isPodcastItemEnabled = isPodcastItemEnabled
        )
    } else null
}
