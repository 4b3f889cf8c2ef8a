/*
 * Builds an ordered map from category display name to a category description for the book library
 * UI, and emits an event each time the map is rebuilt. Each time the appconfig provider emits a
 * present value, update runs: it recomputes the map and then signals categoriesDidUpdate.
 * Categories come from the single composition named "_categories" when one exists. Otherwise books
 * are grouped by the category in their extra metadata. categoriesForBook reads the same
 * composition to find which categories contain a given book.
 */
package fi.selbenix.booklibraryui

import android.content.Context

import fi.selbenix.booklibrary.feed.CompositionDescription
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.functions.Consumer
import fi.selbenix.rxjava.subjects.PublishSubject

class BookLibraryCategories(
    private val context: Context,
    private val bookLibrary: BookLibrary
) {
    private val bookLibraryAppconfig: ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>>
    init {
        this.bookLibraryAppconfig = Provider.bookLibraryAppconfig

        // Emissions carrying an empty optional leave the current map unchanged.
        this.bookLibraryAppconfig.observable.subscribe(Consumer { bookLibraryAppconfigOptional ->
            if (bookLibraryAppconfigOptional.value != null) {
                update()
            }
        })
    }

    /**
     * Starts empty and is only ever replaced as a whole, never changed in place.
     */
    var booksInCategories = mapOf<String, CategoryDescription>()
        private set

    /**
     * A PublishSubject does not replay, so a late subscriber misses earlier updates and should
     * read booksInCategories for the current state.
     */
    private val categoriesDidUpdateSubject = PublishSubject.create<Unit>()
    val categoriesDidUpdate: Observable<Unit> get() = categoriesDidUpdateSubject

    fun update() {
        booksInCategories = this.booksInCategories(context)
        categoriesDidUpdateSubject.onNext(Unit)
    }

    private fun booksInCategories(context: Context): Map<String, CategoryDescription> {
        // The composition path returns null only when there is no single "_categories"
        // composition. An empty one still yields a map holding the all-books entry and any extras,
        // so the fallback is skipped in that case.
        return booksInCategoriesFromComposition(context) ?: booksInCategoriesFromExtraMetadata(context)
    }

    /**
     * Returns null when there is no categories composition, and an empty list when no listed book
     * list contains the guid. Names come in member order, using the display name or else the list
     * name.
     */
    fun categoriesForBook(guid: Guid): List<String>? {
        val categoriesComposition = categoriesComposition() ?: return null

        return categoriesComposition.members.flatMap { member ->
            val bookListName = member.bookListName ?: return@flatMap listOf()
            val categoryBookList = bookLibrary.compositionModel?.bookLists?.firstOrNull { it.name == bookListName } ?: return@flatMap listOf()
            if (!categoryBookList.books.contains(guid)) return@flatMap listOf()
            return@flatMap listOf(categoryBookList.displayName ?: categoryBookList.name)
        }
    }

    private fun categoriesComposition() : CompositionDescription? {
        // singleOrNull gives null both when no composition has this name and when several do.
        return bookLibrary.compositionModel?.compositions?.
            filter { it.name == "_categories" }?.
            singleOrNull()
    }

    private fun booksInCategoriesFromComposition(context: Context): Map<String, CategoryDescription>? {
        val categoriesComposition = categoriesComposition() ?: return null

        val booksInCategories = mutableMapOf<String, CategoryDescription>()

        // The all-books entry is placed first or last depending on configuration
        fun addAllBooks() {
            booksInCategories[context.getString(R.string.booklibraryui_all_books)] = BookListCategory(
                bookList = listOf(),
                isSearchView = context.resources.getBoolean(R.bool.booklibraryui_all_books_list_is_search)
            )
        }

        // The same flag is checked again after the loop, so the all-books entry is inserted once,
        // either first or last. The map keeps insertion order, and that order is the display
        // order.
        if (context.resources.getBoolean(R.bool.booklibraryui_all_books_full_list_on_top)) {
            addAllBooks()
        }

        val compositionModel = bookLibrary.compositionModel
        val compositions = compositionModel?.compositions

        categoriesComposition.members.forEach { member ->
            val bookListName = member.bookListName ?: return@forEach
            val categoryBookList = compositionModel?.bookLists?.firstOrNull { it.name == bookListName } ?: return@forEach

            val categoryDisplayName = categoryBookList.displayName ?: categoryBookList.name
            // A composition named "_<book list name>" replaces the plain book list
            val categoryCompositionName = "_" + categoryBookList.name
            // For example, a book list "fiction" with a composition "_fiction" becomes
            // CompositionCategory("_fiction") instead of a list of its books.
            val categoryComposition = compositions?.firstOrNull { it.name == categoryCompositionName }
            val categoryDescription: CategoryDescription
            if (categoryComposition != null) {
                categoryDescription = CompositionCategory(categoryCompositionName)
            }
            else {
                // Guids that bookLibrary.book cannot resolve are dropped.
                categoryDescription = BookListCategory(categoryBookList.books.mapNotNull { bookLibrary.book(it) })
            }
            // A repeated display name overwrites the earlier value but keeps its original
            // position.
            booksInCategories[categoryDisplayName] = categoryDescription
        }

        // Handle extra categories from BookLibraryAppconfig
        bookLibraryAppconfig.getValue()?.value?.extraCategories?.forEach { extraCategory ->
            val compositionExists = compositions?.firstOrNull { it.name == extraCategory.name }
            
            // Extra categories with no matching composition are skipped.
            if (compositionExists != null) {
                booksInCategories[extraCategory.displayName] = CompositionCategory(extraCategory.name)
            }
        }

        if (!context.resources.getBoolean(R.bool.booklibraryui_all_books_full_list_on_top)) {
            addAllBooks()
        }

        return booksInCategories
    }

    private fun booksInCategoriesFromExtraMetadata(context: Context): Map<String, CategoryDescription> {
        val metadataBooksPerCategory =
            bookLibrary.allEntries
                .filter { it.remoteBook.extraMetadata?.isPodcast == false  }
                .groupBy {
                    // Entries without a category are grouped under the empty key, which filterKeys
                    // removes below.
                    it.remoteBook.extraMetadata?.category ?: ""
                }

        val booksInCategories = metadataBooksPerCategory
            .map { (category, books) ->
                category to BookListCategory(books)
            }
            .toMap()
            .filterKeys { it.isNotBlank() }
            .toSortedMap()

        // The copy keeps the sorted order, so the all-books entry added next ends up last.
        val incomplete = booksInCategories.toMutableMap<String, CategoryDescription>()

        // All-books holds every entry, podcasts included, unlike the categories above.
        incomplete[context.getString(R.string.booklibraryui_all_books)] = BookListCategory(bookLibrary.allEntries)

        return incomplete
    }


}
