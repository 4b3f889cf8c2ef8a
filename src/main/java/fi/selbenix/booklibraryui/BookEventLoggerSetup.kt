/*
 * Builds a BookEventLogger once a metadata provider and the library categories are supplied. It
 * combines them with the library and HTTP event logger given at construction and publishes the
 * result through Provider.bookEventLogger.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.metadata.BookMetadataProvider
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.rxjava.functions.BiFunction

internal class BookEventLoggerSetup(
    private val bookLibrary:
        BookLibrary,
    private val httpEventLogger: HttpEventLogger
) : BiFunction<BookMetadataProvider, BookLibraryCategories, Unit> {

    /**
     * The return value is Unit, so the only effect of each call is that a newly built logger is
     * set on the provider.
     */
    override fun apply(metadataProvider: BookMetadataProvider, categories: BookLibraryCategories) {
        val eventLogger = BookEventLogger(bookLibrary, httpEventLogger, metadataProvider, categories)
        Provider.bookEventLogger.set(Optional(eventLogger))
    }
}
