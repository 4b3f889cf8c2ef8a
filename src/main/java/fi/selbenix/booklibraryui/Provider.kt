/*
 * Holds the library UI's shared services in one process-wide object. configure assigns the token
 * provider, analytics logger, book loading controller and article opener, plus the optional
 * navigation, cover-overlay and category-icon hooks. The lateinit properties must be set by
 * configure before any read, or Kotlin throws UninitializedPropertyAccessException. The remaining
 * services live in wrapper instances created when the object initializes, and configure leaves
 * them untouched.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookEventLogger
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

object Provider {
    /**
     * The private setter makes configure the only way to assign this and the other configured
     * properties, while internal code may still read them.
     */
    internal lateinit var tokenProvider: TokenProvider
        private set

    internal lateinit var analyticsLogger: AnalyticsLogger
        private set

    internal lateinit var bookLoadingController: BookLoadingController
        private set

    internal lateinit var articleOpener: ArticleOpener
        private set

    /**
     * Nullable rather than lateinit, so reading it before configure yields null instead of
     * throwing.
     */
    internal var navigationDelegate: LibraryNavigationDelegate? = null
        private set

    internal val bookPositions = ProviderSingleWrapper<BookPositions>()
    internal val eventLogger = ProviderSingleWrapper<Optional<LibraryEventLogger>>()
    internal val bookEventLogger = ProviderSingleWrapper<Optional<BookEventLogger>>()
    internal val readingListController = ProviderSingleWrapper<ReadingListController>()
    internal val ratingsProvider = ProviderSingleWrapper<Optional<RatingsProvider>>()
    internal val lastAccessedStore = ProviderSingleWrapper<LastAccessedStore>()
    internal val positionSyncService = ProviderSingleWrapper<Optional<PositionSyncService>>()
    internal val readBooksListStore  = ProviderSingleWrapper<Optional<ReadBooksListStore>>()
    internal val recommendationsProvider = ProviderSingleWrapper<Optional<RecommendationsProvider>>()
    internal val libraryFilterController = ProviderSingleWrapper<LibraryFilterController>()
    internal var coverOverlayProvider: BookCoverOverlayProvider? = null
        private set
    internal var categoryListIconProvider: CategoryListIconProvider? = null
        private set

    /**
     * The app configuration uses ProviderCurrentValueWrapper, whereas the other wrapped services
     * use ProviderSingleWrapper.
     */
    internal val bookLibraryAppconfig = ProviderCurrentValueWrapper<Optional<BookLibraryAppconfig>>()
    internal val bookLibraryCategories = ProviderSingleWrapper<BookLibraryCategories>()



    /**
     * Calling configure again replaces every configured property, and any omitted optional
     * argument resets navigationDelegate, coverOverlayProvider or categoryListIconProvider to
     * null.
     */
    internal fun configure(
        tokenProvider: TokenProvider,
        analyticsLogger: AnalyticsLogger,
        bookLoadingController: BookLoadingController,
        articleOpener: ArticleOpener? = null,
        navigationDelegate: LibraryNavigationDelegate? = null,
        coverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null
    ) {
        this.tokenProvider = tokenProvider
        this.analyticsLogger = analyticsLogger
        this.bookLoadingController = bookLoadingController
        // The property is non-null, so a missing opener is replaced by one that only logs.
        this.articleOpener = articleOpener ?: defaultArticleOpener()
        this.navigationDelegate = navigationDelegate
        this.coverOverlayProvider = coverOverlayProvider
        this.categoryListIconProvider = categoryListIconProvider
    }

    /**
     * A new object is created on each fallback; its openArticle only writes a debug log, so
     * article requests have no other effect.
     */
    private fun defaultArticleOpener(): ArticleOpener = object : ArticleOpener {
        override fun openArticle(id: String) {
            Log.debug({ "Attempted to open article with id '${id}', but no article opener has been set." })
        }
    }
}
