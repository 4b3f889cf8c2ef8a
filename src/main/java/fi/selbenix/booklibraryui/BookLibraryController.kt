/*
 * Wires the book library UI together and holds its process-wide state in one object. start() must
 * run first. It configures the library, network monitoring, the appconfig and content feed
 * downloads, the reading list and the shared Provider holders, and it sets the lateinit fields
 * that every later call reads. refreshContent() asks each sync store to refresh and starts an
 * appconfig download. The internal configure* methods take an Appconfig and build the optional
 * services (event logging, ratings, reading list sync, position sync, read-books sync,
 * recommendations); each one sets an empty Optional when its URL or config is missing.
 * showLibraryInView() creates the view controller that the view-related calls delegate to, and
 * onDestroyView() releases it.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.preference.PreferenceManager
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.booklibrary.feed.LibraryContentFeedHolder
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibrary.library.BookLibraryEntry
import fi.selbenix.booklibrary.library.EditionsBooksContext
import fi.selbenix.booklibrary.library.EditionsInitToken
import fi.selbenix.booklibraryui.analytics.AnalyticsLogger
import fi.selbenix.booklibraryui.analytics.BookLibraryAnalytics
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booklibraryui.controllers.BookLoadingController
import fi.selbenix.booklibraryui.controllers.BookPositions
import fi.selbenix.booklibraryui.controllers.EpubPositionProvider
import fi.selbenix.booklibraryui.controllers.LibraryFilterController
import fi.selbenix.booklibraryui.controllers.ListeningPositionController
import fi.selbenix.booklibraryui.entitlements.BookOpeningAccessCheck
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.imageloading.PicassoHolder
import fi.selbenix.booklibraryui.metadata.BookMetadataProviderHolder
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.booklibraryui.position.PositionEventBridge
import fi.selbenix.booklibraryui.position.PositionSyncCommand
import fi.selbenix.booklibraryui.position.PositionSyncDelay
import fi.selbenix.booklibraryui.position.PositionSyncLocalStore
import fi.selbenix.booklibraryui.position.PositionSyncNetworking
import fi.selbenix.booklibraryui.position.PositionSyncReducerContext
import fi.selbenix.booklibraryui.position.PositionSyncService
import fi.selbenix.booklibraryui.position.PositionSyncState
import fi.selbenix.booklibraryui.ratings.RatingsProvider
import fi.selbenix.booklibraryui.readbookslist.BookCompletionListener
import fi.selbenix.booklibraryui.readbookslist.ReadBooksListStore
import fi.selbenix.booklibraryui.readinglist.ReadingListController
import fi.selbenix.booklibraryui.readinglist.ReadingListHostStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListEventStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncNetworking
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncServerDiskStore
import fi.selbenix.booklibraryui.readinglist.sync.ReadingListSyncService
import fi.selbenix.booklibraryui.recommendations.RecommendationsNetworking
import fi.selbenix.booklibraryui.recommendations.RecommendationsProvider
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.RAssert
import fi.selbenix.common.UserAgent
import fi.selbenix.common.tryCatch
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.LibraryVisibilityTracker
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.io.File
import java.net.URL

object BookLibraryController {

    /**
     * Set in start() and passed as both the download factory and the download queue to several
     * components, so it must be assigned before any configure* method runs.
     */
    internal lateinit var appdataNetworking: IAppdataNetworking
    /**
     * Set in start() to a folder under the app's files directory.
     */
    internal lateinit var cacheDir: File
    /**
     * Has no backing field of its own: reads and writes go straight to LibraryVisibilityTracker,
     * so other readers of the tracker see the same value.
     */
    var isLibraryVisible: Boolean
        get() {
            return LibraryVisibilityTracker.isLibraryVisible
        }
        set(value) {
            LibraryVisibilityTracker.isLibraryVisible = value
        }

    // Receives the appconfig JSON contents whenever they are available
    internal var appconfigDataCallback: ((jsonString: String) -> Unit)? = null
    /**
     * Gates both the foreground callback and the connectivity listener in start(). While false,
     * coming to the foreground does nothing and each reconnection retries refreshContent(). While
     * true, reconnection is ignored and the foreground callback handles refreshes.
     */
    internal var initialContentFetchCompleted: Boolean = false

    /**
     * Consumers get an Optional whose value is null when configureEventLogging found no analytics
     * config.
     */
    val eventLogger: ProviderSingleWrapper<Optional<LibraryEventLogger>> = Provider.eventLogger

    /**
     * A set, so a listener registered twice is held and notified once.
     */
    private val actionBarUpdateListeners = mutableSetOf<ActionBarUpdatingFragment.ActionBarUpdateListener>()
    /**
     * Passed as the callback executor to the disk stores, the feed holder and the ratings
     * provider.
     */
    internal val mainExecutor = ExecutorPool.uiExecutor
    internal val backgroundExecutor = ExecutorPool.fsExecutor
    /**
     * Holds the Editions init subscriptions made in checkContentFeedState.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Assigned in start(); configure* methods read it to build files and loggers, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    private var applicationLifecycle: ApplicationLifecycle? = null
    private lateinit var networkStateProvider: NetworkStateProvider
    /**
     * Null when start() got no Editions context; checkContentFeedState uses this to decide whether
     * to wait for Editions initialization.
     */
    private var editionsInitToken: EditionsInitToken? = null
    /**
     * Either the integrator's host or a DefaultReadingListHost; configureReadingListSync uses it
     * as the fallback store and hands it to the sync service.
     */
    private lateinit var readingListHost: ReadingListHost
    internal lateinit var readingListController: ReadingListController

    private lateinit var appconfigDownload: AppconfigDownload
    private lateinit var preferences: SharedPreferences
    internal lateinit var libraryContentFeedDownload: LibraryContentFeedDownload

    /**
     * Null before showLibraryInView and after a matching onDestroyView. In those periods the
     * view-related calls do nothing or return null or false.
     */
    private var viewController: BookLibraryViewController? = null
    /**
     * The integrator receives a proceed function; continueEventLoggingSetup runs only when that
     * function is invoked.
     */
    private var eventLoggingWillStartCallback: ((proceedWithEventLoggingCallback: () -> Unit) -> Unit)? = null

    /**
     * Pauses network monitoring and the analytics session while the app is in the background, and
     * resumes them in the foreground.
     */
    private val applicationLifecycleListener = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() {
            // Until the first appconfig download has reported back, foreground events
            // do nothing: no monitoring change, no session start, no refresh. Start-up fetching is
            // driven by start() and the connection listener instead.
            if (!initialContentFetchCompleted) {
                return
            }

            Log.debug(EnteredForegroundMessage)
            networkStateProvider.setMonitoringEnabled(true)

            // The callback form of get waits until the logger holder is set; an empty Optional
            // skips the session start.
            Provider.eventLogger.get { it.value?.startSession() }
            refreshContent(shouldRefreshEditions = true)
        }

        // Unlike the foreground path, this runs whether or not the initial fetch completed.
        override fun onAppToBackground() {
            Log.debug(EnteredBackgroundMessage)
            networkStateProvider.setMonitoringEnabled(false)

            // The safe calls cover both an unset holder (get() returns null) and one set empty
            // because position sync is disabled.
            Provider.positionSyncService.get()?.value?.uploadPositions()

            Provider.eventLogger.get { it.value?.endSession() }
        }
    }

    /**
     * Keeps derived data in step with the library. Any update rebuilds the categories, and deleted
     * entries are handed to the metadata provider once its holder is available.
     */
    private val bookLibraryListener = object : BookLibrary.LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            Provider.bookLibraryCategories.get { it.update() }
        }

        override fun onEntriesDeleted(deletedEntries: List<BookLibraryEntry>) {
            BookMetadataProviderHolder.instance.get(RemoveDeletedEntries(deletedEntries))
        }
    }

    /**
     * Configures a BookLibrary instance using `context` and creates the view controller used to
     * display the library, reading list, and other screens.
     *
     * @param context the context of the application
     * @param adManager an {@link AdManager} used to configure networking requests
     * @param tokenProvider a {@link TokenProvider} that provides access tokens
     * @param bookOpening a {@link BookOpening} that opens the selected book.
     * @param readingListHost a {@code ReadingListHost} that controls the current reading list
     * @param articleOpener a callback to open an article when a library item representing an article is selected.
     * @param navigationDelegate a delegate for library navigation
     * @param coverOverlayProvider a provider that adds content over a book's cover image
     * @param categoryListIconProvider a provider that adds content to the icon view in the beginning of horizontal category lists
     * @param appconfigDataCallback a callback that receives the appconfig contents
     * @param eventLoggingWillStartCallback an optional callback that will be called just before BookLibraryUi starts logging events
     * @param editionsBooksContext an optional Editions context for the book library
     *
     */
    fun start(
        context: Context,
        adManager: AdManager,
        tokenProvider: TokenProvider,
        bookOpening: BookOpening? = null,
        readingListHost: ReadingListHost? = null,
        articleOpener: ArticleOpener? = null,
        navigationDelegate: LibraryNavigationDelegate? = null,
        coverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        appconfigDataCallback: ((jsonString: String) -> Unit)? = null,
        eventLoggingWillStartCallback: ((proceedWithEventLoggingCallback: () -> Unit) -> Unit)? = null,
        editionsBooksContext: EditionsBooksContext? = null
    ) {
        // Configured first because the library it returns is passed to the categories, the
        // listeners and every controller built below.
        val bookLibrary = BookLibraryHolder.configure(context, adManager, editionsBooksContext)
        Provider.bookLibraryCategories.set(BookLibraryCategories(context, bookLibrary))
        editionsInitToken = editionsBooksContext?.initToken
        this.context = context
        // Uses the Application from the given context, so any Context subclass may be passed in.
        applicationLifecycle = ApplicationLifecycle(context.applicationContext as Application, applicationLifecycleListener)

        // When a connection comes back before the first appconfig report, refreshContent() runs
        // without the Editions refresh, because the default argument is false.
        networkStateProvider = NetworkStateProvider(context, true)
        // Retries the initial fetch whenever connectivity returns before the first appconfig
        // download has reported back. After that, refreshes come from the foreground callback.
        networkStateProvider.connectionListener.subscribe { isConnected ->
            if (isConnected && !initialContentFetchCompleted) {
                refreshContent()
            }
        }

        // Built from the ad manager; every networking component created in this object shares it.
        appdataNetworking = AdsPrivateApi.appdataNetworking(adManager)

        cacheDir = File(context.filesDir, "richie-booklibraryui")

        this.appconfigDataCallback = appconfigDataCallback
        this.eventLoggingWillStartCallback = eventLoggingWillStartCallback

        PicassoHolder.configure(
            context,
            appdataNetworking.appdataHttpClient,
            networkStateProvider
        )

        // A cached appconfig is applied at once, so the library config and the integrator callback
        // see the cached contents before any download runs.
        AppconfigHolder.configure(context)
        AppconfigHolder.appconfigJsonString?.also {
            updateBookLibraryAppconfig(it)
            appconfigDataCallback?.invoke(it)
        }

        UrlProvider.configure(context, context.packageName)
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val appconfigUrl = UrlProvider.appconfigUrl
        // appdataNetworking is passed twice, as the factory and as the queue, matching the
        // constructor's two networking slots.
        appconfigDownload = AppconfigDownload(
            appconfigUrl,
            appdataNetworking,
            appdataNetworking,
            preferences,
            networkStateProvider
        )

        // The holder and the download get the same file.
        val libraryContentFeedFile = FileProvider.libraryContentFeedFile(context, context.filesDir)
        LibraryContentFeedHolder.configure(
            libraryContentFeedFile,
            mainExecutor,
            backgroundExecutor
        )
        libraryContentFeedDownload = LibraryContentFeedDownload(
            libraryContentFeedFile,
            appdataNetworking,
            appdataNetworking,
            preferences,
            Provider.ratingsProvider,
            networkStateProvider
        )

        // Registered before analytics and reading list setup, so library updates from here on
        // refresh the categories.
        BookLibraryHolder.addLibraryListener(bookLibraryListener)

        // This logger is both a library analytics listener and the analytics logger later handed
        // to Provider.configure, which the analytics add/remove methods use.
        val bookLibraryUiAnalyticsLogger = AnalyticsLogger(bookLibrary)
        bookLibrary.addBooksAnalyticsListener(bookLibraryUiAnalyticsLogger)

        // A supplied host gets its store at once. configureReadingListSync then returns early
        // because hasReadingListStore is true, so a readingListSyncUrl in the appconfig is not
        // used. Without a host, the store stays unset until configureReadingListSync picks the
        // sync service or a host store backed by DefaultReadingListHost.
        val readingListController = ReadingListController(bookLibrary)
        if (readingListHost != null) {
            readingListController.setReadingListStore(ReadingListHostStore(readingListHost))
            this.readingListHost = readingListHost
        } else {
            this.readingListHost = DefaultReadingListHost(context)
        }
        this.readingListController = readingListController

        // Runs only when a cached appconfig exists. Otherwise these sync services are left unset
        // here. The tokenProvider is passed explicitly; without that argument the methods fall
        // back to Provider.tokenProvider.
        AppconfigHolder.appconfig?.let { appconfig ->
            configureReadingListSync(appconfig, tokenProvider)
            configurePositionSync(appconfig, tokenProvider)
            configureReadBooksListSync(appconfig, tokenProvider)
        }

        // Published after sync is configured, so consumers waiting on this holder receive the
        // controller with its store already chosen.
        Provider.readingListController.set(readingListController)

        val lastAccessedStore = LastAccessedStore(context)
        Provider.lastAccessedStore.set(lastAccessedStore)

        // Needs the reading list controller and the last-accessed store made just above.
        configureLibraryFilterController(context, readingListController, lastAccessedStore)

        val openingAccessCheck = BookOpeningAccessCheck(
            appdataNetworking,
            appdataNetworking,
            networkStateProvider
        )
        // Combines the library, tokens, the opener, the reading list, the last-accessed store and
        // the access check into the controller that Provider.configure publishes.
        val bookLoadingController = BookLoadingController(
            bookLibrary,
            tokenProvider,
            bookOpening,
            readingListController,
            lastAccessedStore,
            openingAccessCheck
        )

        Provider.configure(
            tokenProvider,
            bookLibraryUiAnalyticsLogger,
            bookLoadingController,
            articleOpener,
            navigationDelegate,
            coverOverlayProvider,
            categoryListIconProvider
        )

        // Listens to audiobook player events so positions follow playback.
        val bookPositions = BookPositions(bookLibrary)
        bookLibrary.addAudiobookPlayerEventListener(bookPositions)
        Provider.bookPositions.set(bookPositions)

        // Must stay last: it uses readingListController and appconfigDownload, both lateinit and
        // assigned above.
        refreshContent()
    }

    /**
     * Shows the library in the given container.
     *
     * @param activity The activity that contains the container view.
     * @param containerView The view to be occupied by the library.
     * @param fragmentManager The fragment manager to handle library fragment transactions.
     * @param tabBarType Whether to show the tab bar at the top, left-hand side, or bottom of the content or to not show one.
     * @param tabs The tabs to show.
     * @param initialTab The initially selected tab. Falls back to the featured tab if not in [tabs].
     * @param uiConfiguration The UI configuration of various visual elements around the library.
     * @param actionBarProvider The overriding [ActionBarProvider] that will configure the top bar UI.
     * @param featuredHeaderViewUpdater An updater that lets the integrator add a header view to the top of the featured tab.
     */
    fun showLibraryInView(
        activity: Activity,
        containerView: ViewGroup,
        fragmentManager: FragmentManager,
        tabBarType: TabBarType = TabBarType.TOP,
        tabs: List<ITab> = Tab.getDefaultTabs(),
        initialTab: ITab = Tab.FEATURED,
        uiConfiguration: BookLibraryUiConfiguration? = null,
        actionBarProvider: ActionBarProvider? = null,
        featuredHeaderViewUpdater: FeaturedHeaderViewUpdater? = null
    ) {
        // Example: tabs = [LIBRARY, READING_LIST] and initialTab = SEARCH gives FEATURED. If
        // initialTab is in the list, it is used as given.
        val safeInitialTab = if (tabs.contains(initialTab)) {
            initialTab
        } else {
            Tab.FEATURED
        }

        // Set before the controller exists, so the tracker reports the library as visible while
        // its views are built.
        isLibraryVisible = true

        // Replaces any previous controller reference; onDestroyView then matches only the activity
        // passed here.
        viewController = BookLibraryViewController(
            activity,
            containerView,
            fragmentManager,
            tabBarType,
            tabs,
            safeInitialTab,
            uiConfiguration,
            Provider.analyticsLogger,
            ContentFeedState,
            LibraryContentFeedHolder,
            actionBarProvider,
            featuredHeaderViewUpdater
        ).also {
            // The miniplayer is wired only when the controller has one and the library has been
            // configured; tapping it launches the audiobook for this activity.
            val miniplayerController = it.miniplayerController
            if (miniplayerController != null) {
                val bookLibrary = BookLibraryHolder.bookLibrary
                if (bookLibrary != null) {
                    bookLibrary.addAudiobookPlayerEventListener(miniplayerController)
                    miniplayerController.onDidClickMiniplayer = GuidAudiobookLauncher(bookLibrary, activity)
                }
            }
        }
    }

    /**
     * Ignored unless the activity matches the current controller's, so a destroy from an older
     * activity cannot tear down a newer one's views.
     */
    fun onDestroyView(activity: Activity) {
        if (viewController?.activity == activity) {
            viewController?.run {
                // The player listener is removed before the controller is destroyed, so the
                // library stops sending events to a dead miniplayer.
                miniplayerController?.let {
                    BookLibraryHolder.bookLibrary?.removeAudiobookPlayerEventListener(it)
                }
                onDestroyView()
            }
            viewController = null
        }
    }

    /**
     * Checks our internal view state and tries to restore it after an activity restore.
     */
    fun verifyViewStateAfterActivityRestore() {
        viewController?.verifyStateAfterActivityRestore()
    }

    /**
     * Resets the library view state.
     */
    fun resetLibraryViewState() {
        viewController?.resetViewState()
    }

    /**
     * Prompt any registered [ActionBarUpdatingFragment]s to update any action bars
     */
    fun updateActionBars() {
        // Iterates over a copy, so a listener may add or remove listeners from inside its
        // callback.
        actionBarUpdateListeners.toSet().forEach { listener ->
            listener.onShouldUpdateActionBar()
        }
    }

    /**
     * Delegates a back press to the library. True if back press was handled.
     */
    fun handleBackPressed(): Boolean {
        // Returns false when there is no view controller.
        return viewController?.handleBackPressed() == true
    }

    /**
     * Refreshes the local reading list contents.
     */
    fun refreshReadingList() {
        // Throws UninitializedPropertyAccessException if start() has not run.
        readingListController.refreshLocalReadingList()
    }

    /**
     * Add a listener for analytics events.
     * @param analytics listener to add.
     */
    fun addAnalyticsListener(analytics: BookLibraryAnalytics) {
        Provider.analyticsLogger.addListener(analytics)
    }

    /**
     * Remove a listener for analytics events.
     * @param analytics listener to remove.
     */
    fun removeAnalyticsListener(analytics: BookLibraryAnalytics) {
        Provider.analyticsLogger.removeListener(analytics)
    }

    /**
     * Update analytics parameters for the current logged in session.
     * @param extraAttributes the Map of attributes to update.
     */
    fun setAnalyticsExtraAttributes(extraAttributes: Map<String, Any>?) {
        // Unlike most calls here, this one throws instead of doing nothing when start() has not
        // run.
        val bookLibrary = BookLibraryHolder.bookLibrary
            ?: throw IllegalStateException("Book library has not been initialized")
        bookLibrary.setAnalyticsExtraAttributes(extraAttributes)
        // The Editions logger gets the same map, including null.
        EditionsEventLogger.extraAttributes = extraAttributes
    }

    /**
     * Closes all open books.
     */
    fun closeBooks() {
        val bookLibrary = BookLibraryHolder.bookLibrary
        bookLibrary?.closeBooks()
    }

    /**
     * Refresh any user data like ratings
     */
    fun refreshUserState() {
        // Does nothing before start(). The handler runs after both the ratings and the read-books
        // holders have values, whether present or empty. Position sync restarts at once if it is
        // enabled.
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            Singles.all(
                listOf(
                    Provider.ratingsProvider.singleSource,
                    Provider.readBooksListStore.singleSource
                )
            ) { RefreshUserStateHandler(bookLibrary)(it.toTypedArray()) }
            Provider.positionSyncService.get()?.value?.start()
        }
    }

    /**
     * Resets any user data like ratings.
     */
    fun resetUserState() {
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            // Deletes downloaded books before clearing ratings, read-books and position state.
            bookLibrary.deleteAllBooks()
            Singles.all(
                listOf(
                    Provider.ratingsProvider.singleSource,
                    Provider.readBooksListStore.singleSource
                )
            ) { ResetUserStateCallback(bookLibrary)(it.toTypedArray()) }
            Provider.positionSyncService.get()?.value?.clearUserState()
        }
    }

    /**
     * Opens the given fragment in the tab that is currently selected.
     *
     * @param fragment The fragment to add to the current tab stack.
     */
    fun openFragmentInCurrentTab(fragment: Fragment) {
        // Does nothing without a view controller or a tab bar controller.
        viewController?.run {
            tabBarController?.openFragment(fragment)
        }
    }

    internal fun addActionBarUpdateListener(listener: ActionBarUpdatingFragment.ActionBarUpdateListener) {
        actionBarUpdateListeners.add(listener)
    }

    internal fun removeActionBarUpdateListener(listener: ActionBarUpdatingFragment.ActionBarUpdateListener) {
        actionBarUpdateListeners.remove(listener)
    }

    /**
     * False when no view is shown.
     */
    internal fun hasTab(tab: Tab): Boolean {
        return viewController?.hasTab(tab) == true
    }

    internal fun getCurrentTab(): ITab? = viewController?.currentTab

    internal fun getActionBarProvider(): ActionBarProvider? = viewController?.actionBarProvider

    internal fun getFeaturedHeaderViewUpdater(): FeaturedHeaderViewUpdater? =
        viewController?.featuredHeaderViewUpdater

    internal fun getUiConfiguration(): BookLibraryUiConfiguration? = viewController?.uiConfiguration

    /**
     * The filter controller is built in the holder's callback, so it always sees the read-books
     * store decision, which may be null.
     */
    private fun configureLibraryFilterController(
        context: Context,
        readingListController: ReadingListController,
        lastAccessedStore: LastAccessedStore
    ) {
        // The filter controller is created when the read-books store is first set, which may be
        // after the appconfig download. It gets null when read-books sync is disabled.
        Provider.readBooksListStore.get { readBooksListStoreOptional ->
            Provider.libraryFilterController.set(LibraryFilterController(
                readingListController,
                lastAccessedStore,
                readBooksListStoreOptional.value,
                true
            ))
        }
    }

    /**
     * Refreshes the remote reading list, the read-books store and position sync, then optionally
     * the Editions feed, and finally starts the appconfig download. Stores that are unset or
     * disabled are skipped by the safe calls. shouldRefreshEditions is true only from the
     * foreground callback.
     */
    internal fun refreshContent(shouldRefreshEditions: Boolean = false) {
        readingListController.refreshRemoteReadingList()
        Provider.readBooksListStore.get()?.value?.refresh()
        Provider.positionSyncService.get()?.value?.refresh()

        if (shouldRefreshEditions) {
            BookLibraryHolder.bookLibrary?.refreshEditionsFeed()
        }

        appconfigDownload.download(AppconfigDownloadHandler)
    }

    /**
     * Parses the JSON into BookLibraryAppconfig and updates the holder only when the result
     * differs from the held value, so identical configs do not notify subscribers again.
     */
    internal fun updateBookLibraryAppconfig(appconfigJson: String) {
        val gson = GsonProvider.defaultGson
        val bookLibraryAppconfig = tryCatch { gson.fromJson(appconfigJson, BookLibraryAppconfig::class.java) }
        val newOptional = Optional(bookLibraryAppconfig)

        val bookLibraryAppconfigHolder = Provider.bookLibraryAppconfig

        if (bookLibraryAppconfigHolder.getValue()?.value != bookLibraryAppconfig) {
            bookLibraryAppconfigHolder.update(newOptional)
        }
    }

    /**
     * Uses the download created in start(); calling it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal fun downloadLibraryContentFeed() {
        libraryContentFeedDownload.download(DownloadResultHandler)
    }

    /**
     * Without Editions the action runs immediately.
     */
    internal fun checkContentFeedState(state: ContentFeedState.State) {
        val updateContentFeedState = ContentFeedStateAction(state)

        // With an Editions context, the state is applied once Editions initialization has completed
        if (editionsInitToken != null) {
            // Each call adds another subscription to the dispose bag. The state is applied on
            // each COMPLETED emission of initCompleted, not only the first.
            disposeBag.add(editionsInitToken?.initCompleted?.subscribeBy(onNext = InitCompletionHandler(updateContentFeedState)))
        } else {
            updateContentFeedState()
        }
    }

    /**
     * Reports an error instead of configuring when start() has not run: it throws when hard
     * assertions are enabled, otherwise it logs with a stack trace and returns.
     */
    internal fun continueBookLibraryConfiguration(appconfig: Appconfig) {
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "continueBookLibraryConfiguration called before start call" }
            DebugUtils.printStackTrace(2)
            return
        }
        // Download URLs come from the appconfig; networking and tokens come from state set in
        // start().
        BookLibraryHolder.bookLibrary?.setDownloadRequirements(
            appconfig.bookPrefixUrl,
            appconfig.albumPrefixUrl,
            appdataNetworking,
            appdataNetworking,
            Provider.tokenProvider
        )
    }

    /**
     * Without an analytics config, both the app logger and the Editions book logger holders are
     * set empty. With one, a logger is created only if the holder has never been set. A holder set
     * empty by an earlier call therefore stays empty even if a later appconfig has analytics.
     */
    internal fun configureEventLogging(appconfig: Appconfig) {
        val analyticsConfig = appconfig.analyticsConfig
        if (analyticsConfig == null) {
            Provider.eventLogger.set(Optional(null))
            // Disable Editions event logging.
            Provider.bookEventLogger.set(Optional(null))
            return
        }

        if (!Provider.eventLogger.isSet) {
            val application = context.applicationContext as Application
            // The consent provider passed here always returns true, and a missing user agent
            // becomes "unknown".
            val logger = HttpEventLogger(
                analyticsConfig,
                null,
                false,
                URLDownloadQueue(
                    "Event logger queue",
                    context
                ),
                UserAgent.getUserAgent(application) ?: "unknown",
                HttpEventLogger.PrivacyPolicyConsentProvider { true },
                null
            )
            // The logger is published right after onCreate, before the session starts, so readers
            // of the holder may get it before continueEventLoggingSetup has run.
            logger.onCreate(context)
            Provider.eventLogger.set(Optional(logger))

            // Trace: with no callback, the expression is null != null, which is false; the
            // negation is true, so setup continues at once. With a callback, invoke returns Unit,
            // which is not null, so setup is left to the proceed function given to the callback.
            if (!(eventLoggingWillStartCallback?.invoke {
                    continueEventLoggingSetup(
                        logger
                    )
                } != null)) {
                continueEventLoggingSetup(logger)
            }
        }
    }

    /**
     * The provider is created at most once, on the first call. If that call had no ratings URL,
     * the holder stays empty for later calls. Every call that has a URL pushes it to any existing
     * provider.
     */
    internal fun configureRatingsProvider(appconfig: Appconfig) {
        val ratingsPrefixUrl = appconfig.ratingsPrefixUrl
        if (!Provider.ratingsProvider.isSet) {
            // ratingsProvider will be null if ratings is disabled
            val ratingsProvider = ratingsPrefixUrl?.let {
                RatingsProvider(
                    context = context,
                    downloadFactory = appdataNetworking,
                    downloadQueue = appdataNetworking,
                    preferences = preferences,
                    tokenProvider = Provider.tokenProvider,
                    gson = GsonProvider.defaultGson,
                    backgroundExecutor = backgroundExecutor,
                    mainExecutor = mainExecutor,
                    bookLibraryHolder = BookLibraryHolder
                )
            }
            Provider.ratingsProvider.set(Optional(ratingsProvider))
        }
        if (ratingsPrefixUrl != null) {
            Provider.ratingsProvider.get { it.value?.setPrefixUrl(ratingsPrefixUrl) }
        }
    }

    /**
     * Logs the first-launch event only while the preference key is absent, then stores it, so
     * reinstalls or cleared data log it again. The session always starts.
     */
    private fun continueEventLoggingSetup(logger: HttpEventLogger) {
        if (!preferences.contains(FIRST_LAUNCH_PREFERENCE)) {
            logger.onEvent(Event.create(FIRST_LAUNCH_PREFERENCE))
            preferences.edit().putBoolean(FIRST_LAUNCH_PREFERENCE, true).apply()
        }

        logger.startSession()
        // Book event logging is set up only after both the metadata provider and the categories
        // holders have values.
        BookLibraryHolder.bookLibrary?.let { bookLibrary ->
            Single.zip(
                BookMetadataProviderHolder.instance.singleSource,
                Provider.bookLibraryCategories.singleSource,
                BookEventLoggerSetup(bookLibrary, logger)
            ).subscribe()
        }
    }

    /**
     * Does nothing once a store is set, whether by a supplied host in start() or by an earlier
     * call. With a sync URL it uses a sync service with its own item and event files; without one
     * it falls back to the host store.
     */
    internal fun configureReadingListSync(appconfig: Appconfig, tokenProvider: TokenProvider? = null) {
        if (readingListController.hasReadingListStore) {
            return
        }

        val syncUrl = appconfig.readingListSyncUrl
        if (syncUrl != null) {
            val gson = GsonProvider.defaultGson
            val networking = ReadingListSyncNetworking(
                syncUrl,
                appdataNetworking,
                tokenProvider ?: Provider.tokenProvider,
                TokenProvider.TokenRequestTrigger.READING_LIST_SYNC,
                appdataNetworking,
                gson
            )
            readingListController.setReadingListStore(
                ReadingListSyncService(
                    networking,
                    ReadingListSyncServerDiskStore(
                        FileProvider.readingListItemsFile(context, context.filesDir),
                        gson,
                        backgroundExecutor,
                        mainExecutor
                    ),
                    ReadingListEventStore(
                        FileProvider.readingListEventsFile(context, context.filesDir),
                        gson,
                        backgroundExecutor,
                        mainExecutor
                    ),
                    readingListHost
                )
            )
        } else {
            readingListController.setReadingListStore(ReadingListHostStore(readingListHost))
        }
    }

    /**
     * Three cases. A missing URL sets the holder empty; a set holder gets the new URL; otherwise a
     * new service is built, published and started.
     */
    internal fun configurePositionSync(
        appconfig: Appconfig,
        tokenProvider: TokenProvider? = null
    ) {
        val url = appconfig.readingPositionSyncUrl
        if (url == null) {
            Provider.positionSyncService.set(Optional(null))
            // Clears user state only if the holder read back here yields a service.
            Provider.positionSyncService.get {
                val positionSyncService = it.value
                if (positionSyncService == null) {
                    return@get
                }

                positionSyncService.clearUserState()
            }

            return
        }

        // PositionSyncUrlUpdate runs against the existing holder value, and the service can
        // repoint its networking through the lambda given to it below.
        if (Provider.positionSyncService.isSet) {
            Provider.positionSyncService.get(PositionSyncUrlUpdate(url))

            return
        }

        // Without a configured library, nothing is built and the holder stays unset, so later
        // calls take the build path again.
        val bookLibrary = BookLibraryHolder.bookLibrary
        if (bookLibrary != null) {
            val gson = GsonProvider.defaultGson
            val networking = PositionSyncNetworking(
                url,
                appdataNetworking,
                appdataNetworking,
                gson,
                tokenProvider ?: Provider.tokenProvider
            )
            // Disk work runs on the file-system executor and callbacks on the UI executor; the
            // local store persists sync state to its own file.
            val reducerContext = PositionSyncReducerContext(
                delay = PositionSyncDelay(),
                localStore = PositionSyncLocalStore(
                    ExecutorPool.fsExecutor,
                    FileProvider.readingPositionStateFile(context, context.filesDir),
                    gson,
                    ExecutorPool.uiExecutor
                ),
                callbackExecutor = ExecutorPool.uiExecutor,
                syncNetworking = networking
            )
            val reducer = Reducer(PositionSyncStoreReducer(reducerContext))
            // Starts from an empty PositionSyncState and runs the reducer on the main looper.
            val store = ReducerStore(
                PositionSyncState(),
                reducer,
                Looper.getMainLooper()
            )
            // The lambda replaces the networking's base URL; it is how URL updates reach an
            // already built service.
            val positionSyncService = PositionSyncService(
                PositionEventBridge(bookLibrary),
                store
            ) { syncUrl: URL ->
                networking.baseURL = syncUrl
            }

            // From here on the library reads synced EPUB positions and listening positions through
            // these adapters.
            bookLibrary.setSyncedReadingPositionProvider(EpubPositionProvider(positionSyncService))
            bookLibrary.setSyncedAudioPositionController(ListeningPositionController(bookLibrary))

            Provider.positionSyncService.set(Optional(positionSyncService))

            // Started only after publication, so anything waiting on the holder gets the service
            // before it begins syncing.
            positionSyncService.start()
        }
    }

    /**
     * Configures read-books sync only once. Later calls return early, even if an earlier call set
     * the holder empty.
     */
    internal fun configureReadBooksListSync(appconfig: Appconfig, tokenProvider: TokenProvider? = null) {
        if (Provider.readBooksListStore.isSet) {
            return
        }

        val syncUrl = appconfig.readBooksListSyncUrl
        if (syncUrl != null) {
            val gson = GsonProvider.defaultGson
            val networking = ReadingListSyncNetworking(
                syncUrl,
                appdataNetworking,
                tokenProvider ?: Provider.tokenProvider,
                TokenProvider.TokenRequestTrigger.READ_BOOKS_LIST_SYNC,
                appdataNetworking,
                gson
            )
            // Uses the same networking and disk store types as the reading list, with the
            // read-books token trigger and separate item and event files.
            val syncableReadBooksList = ReadBooksListStore(
                    networking,
                    ReadingListSyncServerDiskStore(
                        FileProvider.readBooksListItemsFile(context, context.filesDir),
                        gson,
                        backgroundExecutor,
                        mainExecutor,
                    ),
                    ReadingListEventStore(
                        FileProvider.readBooksListEventsFile(context, context.filesDir),
                        gson,
                        backgroundExecutor,
                        mainExecutor
                    ))

            val bookLibrary = BookLibraryHolder.bookLibrary
            // Completion events from the audiobook player feed the read-books list; if the library
            // is null this step is skipped.
            val bookCompletionListener = BookCompletionListener(syncableReadBooksList)
            bookLibrary?.addAudiobookPlayerEventListener(bookCompletionListener)

            // Each change of the read-books list is handed to the library's listeners.
            syncableReadBooksList.didChange.subscribe(BookLibraryNotifier(bookLibrary))

            // Setting the holder also releases the callback waiting in
            // configureLibraryFilterController.
            Provider.readBooksListStore.set(Optional(syncableReadBooksList))
        } else {
            Provider.readBooksListStore.set(Optional(null))
        }
    }

    /**
     * The factory is invoked with the URL and true.
     */
    internal fun configureRecommendations(appconfig: Appconfig) {
        val networkingProvider = RecommendationsNetworkingFactory

        val customerRecommendationsNetworking =
            appconfig.customerRecommendationUrl?.let { networkingProvider.invoke(it, true) }
        // Product recommendations have no networking yet
        val productRecommendationsNetworking: RecommendationsNetworking? =
            appconfig.productRecommendationUrl?.let { null }

        // A provider is published when at least one networking exists; otherwise the holder is set
        // empty, so waiting consumers still receive a value.
        val isAnyInitialized = listOf(
            customerRecommendationsNetworking,
            productRecommendationsNetworking
        ).any { it != null }
        if (isAnyInitialized) {
            Provider.recommendationsProvider.set(
                Optional(
                    RecommendationsProvider(
                        customerRecommendationsNetworking,
                        productRecommendationsNetworking
                    )
                )
            )
        } else {
            Provider.recommendationsProvider.set(Optional(null))
        }
    }

    /**
     * Used both as the preference key and as the name of the first-launch event.
     */
    private const val FIRST_LAUNCH_PREFERENCE = "First launch"
}
