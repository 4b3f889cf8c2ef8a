/*
 * A test fixture that owns a StubServer and an ad manager and starts the book library against
 * them. start returns the same Library, so a test can build and start it in one expression, and
 * close shuts down only the server.
 */
package fi.selbenix.testing

import android.app.Application
import android.preference.PreferenceManager
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibrary.library.EditionsBooksContext
import fi.selbenix.booklibrary.library.EditionsInitToken
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryHolder
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Guid
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Editions
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.Closeable
import java.io.File

/**
 * Starts the book library as the app does, against stubs/server: the appconfig address points at
 * the server, Kovenant runs its callbacks on the main thread, and BookLibraryController.start gets the ad SDK's networking and a token provider
 * that hands out token (none while it is null), and with editions the e-paper editions as the app
 * hands them over. The server serves dataDir. The library keeps process-wide state from its start
 * on, so each test class that starts it runs in a JVM of its own (see the pom) and starts it once.
 */
class Library(var token: String? = "user-1", dataDir: File = File("stubs/server/data")) : Closeable {
    val context: Application = RuntimeEnvironment.getApplication()
    val server = StubServer(dataDir)
    val adManager: AdManager = AdManager.create(context, "test", false)
    /**
     * token is read on every request, so a test can change or clear it between calls. hasToken
     * follows the same field.
     */
    val tokenProvider = object : TokenProvider {
        override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) =
            completion(token)

        override val hasToken: Boolean
            get() = token != null
    }

    fun start(
        bookOpening: BookOpening? = null,
        readingListHost: ReadingListHost? = null,
        appconfigUrl: String = server.baseUrl + "/{package}/appconfig.json",
        withEditions: Boolean = false,
    ): Library {
        // commit writes synchronously, so the URL is stored before the library reads the
        // appconfig.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(UrlProvider.APPCONFIG_URL_SETTING, appconfigUrl).commit()
        KovenantInitializer.configureKovenant()
        val editionsBooksContext = if (withEditions) {
            val token = EditionsInitToken()
            // The Editions object gets no analytics listener and reuses the shared ad manager. Its
            // initialize result is passed to EditionsInitToken, and start does not wait for it.
            editions = Editions("editions", tokenProvider, null, context, adManager).apply { initialize { token.setInitCompleted(it) } }
            EditionsBooksContext(editions!!, token)
        } else null
        BookLibraryController.start(context, adManager, tokenProvider, bookOpening, readingListHost, editionsBooksContext = editionsBooksContext)
        // start returns before the content feed settles, so the main looper is run until the state
        // leaves WAITING.
        awaitMain { ContentFeedState.state != ContentFeedState.State.WAITING }
        return this
    }

    /**
     * Stays null unless start ran with withEditions.
     */
    var editions: Editions? = null

    val bookLibrary: BookLibrary
        get() = BookLibraryHolder.bookLibrary!!

    /**
     * Both !! throw when the guid does not parse or the library has no such book.
     */
    fun entry(guid: String): BookLibraryEntry = bookLibrary.book(Guid.newGuid(guid)!!)!!

    override fun close() = server.close()
}
