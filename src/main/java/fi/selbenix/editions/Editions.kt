/*
 * Sets up and exposes a digital-editions library on Android. Each constructor stores its inputs
 * and runs init, which builds the networking layer, the preference-backed etag and hash stores,
 * the issue catalog, library sync, the app-config updater, the edition updater and the public
 * providers, most of them built over the same issue catalog. initialize then fetches the app
 * config and uses it to configure ads, distribution, entitlements, the Maggio reader and the issue
 * downloader, reporting success through its callback. Much of the shared state lives in holder
 * singletons (AppdataNetworkingHolder, IssueCatalogHolder, LibrarySyncHolder, AdManagerHolder,
 * AppconfigHolder), so the expected order is construct, then initialize, then updateFeed.
 */
package fi.selbenix.editions

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.view.WindowManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.AppConfigUpdater
import fi.selbenix.editions.internal.DownloadedEditionsManagerImpl
import fi.selbenix.editions.internal.DownloadedEditionsProviderImpl
import fi.selbenix.editions.internal.EditionCoverUrlProviderImpl
import fi.selbenix.editions.internal.EditionDisplayInfoProviderImpl
import fi.selbenix.editions.internal.EditionPresenterImpl
import fi.selbenix.editions.internal.EditionProductsProviderImpl
import fi.selbenix.editions.internal.EditionProviderImpl
import fi.selbenix.editions.internal.EditionUpdater
import fi.selbenix.editions.internal.EditionsDiskUsageProviderImpl
import fi.selbenix.editions.internal.EventSink
import fi.selbenix.editions.internal.JwtTokenProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsInitializer
import fi.selbenix.editions.internal.event.AnalyticsEventWriter
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.MaggioPrivateApi
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.AdsPrivateApi
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.reader.Maggio

import java.util.Locale

/**
 * Provides access to the digital editions library.
 *
 * **Recommended initialization**
 * `
 *    val editions = Editions(appId, tokenProvider, analyticsListener, application)
 *    editions.initialize(::didInitialize)
 *    private fun didInitialize(result: Boolean) {
 *        if (result) {
 *            editions.updateFeed(::didUpdateFeed)
 *        }
 *    }
 *    private fun didUpdateFeed(result: Boolean) {
 *        if (result) {
 *            // use editions.editionPresenter
 *        }
 *    }
 * `
 */
class Editions private constructor() {
    /**
     * Constructor for apps that have no AdManager: adManager stays null, so init creates
     * networking from the context, and initialize later builds an AdManager from the appconfig's
     * richieAppId using this Application.
     */
    constructor(appId: String,
                tokenProvider: TokenProvider,
                analyticsListener: AnalyticsListener?,
                application: Application,
                configuration: EditionsConfiguration = EditionsConfiguration(1.0f)) : this() {
        // Every field is assigned before init() runs, because init reads context, adManager and
        // analyticsListener.
        this.appId              = appId
        this.tokenProvider      = tokenProvider
        this.analyticsListener  = analyticsListener
        this.application        = application
        // The application context is kept rather than the Application itself, so the long-lived
        // holders configured in init reference the app-wide context.
        context                 = application.applicationContext
        this.configuration      = configuration

        init()
    }

    /**
     * Constructor for apps that already own an AdManager: application is left null, so initialize
     * never builds a second AdManager, and init reuses this manager's networking through
     * AdsPrivateApi.
     */
    @Suppress("UNUSED") // passes on the adManager
    constructor(appId: String,
                tokenProvider: TokenProvider,
                analyticsListener: AnalyticsListener?,
                context: Context,
                adManager: AdManager,
                configuration: EditionsConfiguration = EditionsConfiguration(1.0f)) : this() {
        this.appId              = appId
        this.tokenProvider      = tokenProvider
        this.analyticsListener  = analyticsListener
        this.application        = null
        this.context            = context
        // Must be set before init() so that init takes the AdsPrivateApi.appdataNetworking branch
        // instead of creating fresh networking.
        this.adManager          = adManager
        this.configuration      = configuration

        init()
    }

    // private
    private lateinit var appId: String
    private lateinit var tokenProvider: TokenProvider
    /**
     * When null, configureAnalytics does nothing and no analytics writer is configured.
     */
    private  var analyticsListener: AnalyticsListener? = null
    /**
     * Non-null only through the Application constructor; initialize needs it to create an
     * AdManager.
     */
    private var application: Application? = null
    private lateinit var context: Context
    /**
     * Replaceable through setConfiguration; the issue downloader reads maxZoomFactor from it on
     * every call.
     */
    private lateinit var configuration: EditionsConfiguration

    /**
     * File-system executor handed to the downloaded-editions manager and disk-usage provider;
     * backgroundExecutor is the CPU pool passed to the entitlements setup.
     */
    private val fsBackgroundExecutor = ExecutorPool.fsExecutor
    internal val backgroundExecutor = ExecutorPool.cpuExecutor
    internal val mainThreadExecutor = UiThreadExecutor

    /**
     * Set only by configureEditionsListProvider during initialize. LibrarySyncHolder receives a
     * lambda that reads this field when called, so sync sees the value assigned after init; it
     * stays null when the appconfig lacks the list template or orgs.
     */
    private var editionsListProvider: EditionsListProvider? = null

    /**
     * Default shared preferences, shared by both stores below and by AppConfigUpdater and the
     * entitlements setup.
     */
    private lateinit var preferences: SharedPreferences
    private lateinit var issuesEtagStore: IssuesEtagStore
    internal var adManager: AdManager? = null

    private lateinit var issuesHashStore: IssuesHashStore

    // other
    private lateinit var appConfigUpdater: AppConfigUpdater
    private lateinit var editionUpdater: EditionUpdater

    /**
     * Returns an object implementing {@link EditionProductsProvider} interface.
     * @return an object implementing the interface
     */
    lateinit var editionProductsProvider: EditionProductsProvider
        private set

    /**
     * Returns an object implementing {@link EditionProvider} interface.
     * @return an object implementing the interface
     */
    lateinit var editionProvider: EditionProvider
        private set

    /**
     * Returns an object implementing {@link EditionDisplayInfoProvider} interface.
     * @return an object implementing the interface
     */
    lateinit var editionDisplayInfoProvider: EditionDisplayInfoProvider
        private set

    /**
     * Returns an object implementing {@link EditionCoverUrlProvider} interface.
     * @return an object implementing the interface
     */
    lateinit var editionCoverUrlProvider: EditionCoverUrlProvider
        private set

    /**
     * Returns an object implementing {@link DownloadedEditionsProvider} interface.
     * @return an object implementing the interface
     */
    lateinit var downloadedEditionsProvider: DownloadedEditionsProvider
        private set

    /**
     * Returns an object implementing {@link EditionPresenter} interface.
     * @return an object implementing the interface
     */
    lateinit var editionPresenter: EditionPresenter
        private set

    /**
     * Returns an object implementing {@link DownloadedEditionsManager} interface.
     * @return an object implementing the interface
     */
    lateinit var downloadedEditionsManager: DownloadedEditionsManager
        private set

    /**
     * Returns an object implementing {@link EditionsDiskUsageProvider} interface.
     * @return an object implementing the interface
     */
    lateinit var editionsDiskUsageProvider: EditionsDiskUsageProvider
        private set

    // configure internals
    private fun init() {
        // Runs first, before any other component in init is configured.
        KovenantInitializer.configureKovenant()

        configureAnalytics()

        // With an injected AdManager its networking is reused; otherwise a new networking instance
        // is built from the context.
        val networking = this.adManager?.let {
            AdsPrivateApi.appdataNetworking(it)
        } ?: AppdataNetworkingPrivateApi.createAppdataNetworking(context)

        preferences         = PreferenceManager.getDefaultSharedPreferences(context)
        issuesEtagStore     = IssuesEtagStore(preferences)
        issuesHashStore     = IssuesHashStore(preferences)

        // init some components
        AppdataNetworkingHolder.INSTANCE.configure(networking)
        // The locale context is fixed to US regardless of device locale.
        LocaleContextHolder.configure(context, Locale.US)
        // Storage is always internal; the same lambda goes to the catalog loader, library sync and
        // disk-usage provider.
        val storageLocationProvider: () -> StorageOption = { StorageOption.INTERNAL }
        // The trailing lambda clears the stored issues etag whenever AllIssuesLoader calls it.
        val issueCatalog = IssueCatalogHolder.configure(AllIssuesLoader(
                context,
                UiThreadExecutor,
                ExecutorPool.fsExecutor,
                storageLocationProvider) { issuesEtagStore.etag = null })
        val syncBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(context))

        // Library sync must be configured here because EditionUpdater below pulls it from
        // LibrarySyncHolder; the final lambda defers reading editionsListProvider until sync asks
        // for it.
        LibrarySyncHolder.configure(
                context,
                issueCatalog,
                syncBroadcaster,
                {
                    true
                },
                {
                    true
                },
                issuesEtagStore,
                storageLocationProvider,
                null,
                null,
                ExecutorPool.fsExecutor,
                {this.editionsListProvider})

        // AppconfigHolder is configured before the updater so that initialize can read
        // AppconfigHolder.appconfig after the update finishes.
        AppconfigHolder.configure(context)
        appConfigUpdater    = AppConfigUpdater(
                context,
                appId,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                preferences,
                NetworkStateProvider(context))

        // Depends on LibrarySyncHolder having been configured above.
        editionUpdater      = EditionUpdater(context, LibrarySyncHolder.librarySync(), issueCatalog)

        // Display info, products, edition, cover URL and downloaded-editions providers all wrap
        // the same issue catalog.
        this.editionDisplayInfoProvider             = EditionDisplayInfoProviderImpl(issueCatalog)
        this.editionProductsProvider                = EditionProductsProviderImpl(issueCatalog)
        this.editionProvider                        = EditionProviderImpl(issueCatalog)
        this.editionCoverUrlProvider                = EditionCoverUrlProviderImpl(issueCatalog)
        this.downloadedEditionsProvider             = DownloadedEditionsProviderImpl(issueCatalog)
        // Presenter and downloaded-editions manager take downloadedEditionsProvider, so it must be
        // assigned first.
        this.editionPresenter                       = EditionPresenterImpl(context, issueCatalog, this.downloadedEditionsProvider)
        this.downloadedEditionsManager              = DownloadedEditionsManagerImpl(context, this.downloadedEditionsProvider, issueCatalog, mainThreadExecutor, fsBackgroundExecutor)
        // The disk-usage provider works only from the storage location and executors, not from the
        // catalog.
        this.editionsDiskUsageProvider              = EditionsDiskUsageProviderImpl(context, storageLocationProvider, mainThreadExecutor, fsBackgroundExecutor)
    }

    /**
     * Settings applied in {@link Editions#initialize} method. Can be changed before the initialize call.
     *
     */
    fun setConfiguration(configuration: EditionsConfiguration) {
        // maxZoomFactor is read lazily by the issue downloader's config provider, so a later call
        // here also changes the value the downloader sees.
        this.configuration = configuration
    }

    /**
     * First time initiates the digital editions library after the creation of Editions instance,
     * or reinitiates it for example after resetting the library.
     *
     *
     * Returns the result in the form of a boolean to the callback function.
     *
     * @param completion The closure to call with the result when this method finishes.
     */
    fun initialize(completion: (Boolean) -> Unit) {

        // The success flag is not consulted; whether to go on depends only on AppconfigHolder
        // holding a config after the update.
        this.appConfigUpdater.updateAppConfig { success ->

            val appconfig = AppconfigHolder.appconfig

            if (appconfig == null) {
                completion(false)
                return@updateAppConfig
            }

            // Builds the editions list provider used lazily by library sync; silently skipped when
            // the config lacks the list template or orgs.
            this.configureEditionsListProvider(appconfig)

            // initialize AdManager if not passed in
            if (adManager == null) {
                // Only the Application constructor can reach this; with the Context-and-AdManager
                // constructor adManager is already set.
                application?.let { application ->

                    val richieAppId = appconfig.richieAppId

                    // Without a richieAppId no AdManager can be built, so initialization reports
                    // false and stops.
                    if (richieAppId == null) {
                        Log.error("richieAppId not found in appconfig, if you have an AdManager instance pass it to the Editions constructor.")
                        completion(false)
                        return@updateAppConfig
                    }

                    adManager = AdsPrivateApi.createAdManager(
                            application,
                            richieAppId,
                            StorageOption.INTERNAL,
                            AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                            true)

                    adManager?.setUsesSlotAds()
                }
            }

            // AdManagerHolder must hold the manager before configureMaggio below reads it from
            // there.
            this.adManager?.let {
                AdManagerHolder.configure(it)
            } ?: run {
                Log.error("Unable to create AdManager.")
                completion(false)
            }

            // The last lambda reads editionsIssueListUrl from the captured appconfig each time it
            // is invoked.
            DistributionServiceProvider.configure(issuesEtagStore,
                    { null },
                    { appconfig.richieAppId },
                    AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                    "") {
                appconfig.editionsIssueListUrl?.toString()
            }

            // DistUrlProvider is configured only when the config names a server; the same
            // condition is passed as the last entitlements argument.
            appconfig.serverName?.let {
                DistUrlProvider.configure(it)
            }

            // Entitlements get the token provider wrapped as a JWT provider and the issue metadata
            // URL from the config.
            DistEntitlementsInitializer.configure(
                null,
                null,
                { null },
                { null },
                null,
                null,
                null,
                null,
                null,
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                JwtTokenProvider(tokenProvider),
                preferences,
                this.context,
                this.mainThreadExecutor,
                this.backgroundExecutor,
                appconfig.editionsIssueMetadataUrl,
                appconfig.serverName != null)

            // A missing crosswords flag counts as false.
            configureMaggio(getEpaperAdPlacementMode(appconfig.epaperAdPlacementMode), appconfig.enableCrosswords ?: false)

            // The catalog was set in init; a null here reports failure rather than configuring the
            // downloader.
            val issueCatalog = IssueCatalogHolder.getIssueCatalog()
            if (issueCatalog == null) {
                completion(false)
                return@updateAppConfig
            }

            // Encryption key and IV come from the captured appconfig, zoom from the current
            // configuration; debug and preview are always false, and the event listener, error
            // handler and Maggio configurator do nothing.
            IssueDownloader.configure(context, StorageOption.INTERNAL, issueCatalog,
                    object : IssueDownloader.ConfigProvider {
                        override fun issueMaxZoomFactor(): Float {
                            return configuration.maxZoomFactor
                        }

                        override fun dataEncryptionKey(): String? {
                            return appconfig.key
                        }

                        override fun dataEncryptionIv(): String? {
                            return appconfig.iv
                        }

                        override fun isDebug(): Boolean {
                            return false
                        }

                        override fun isPreview(): Boolean {
                            return false
                        }
                    },
                    object : IssueDownloader.EventListener {},
                    object : IssueDownloader.ErrorHandler {
                        override fun onIssuePreparationFailed(url: String, e: Throwable?) {}
                    },
                    object : IssueDownloader.MaggioConfigurator {
                        override fun ensureMaggio() {}
                    })

            // Reached only after every configuration step above has run.
            completion(true)
        }
    }

    /**
     * Checks for new and removed issues and editions since the last update and
     * updates the feed with found changes. If there are no changes or updating
     * has failed, the feed is refreshed with the current data.
     *
     *
     * Returns the result in the form of a boolean to the callback function.
     *
     * @param completion The closure getting called when this method finishes.
     */
    fun updateFeed(completion: (Boolean) -> Unit) {
        // Delegates to the EditionUpdater built in init over library sync and the issue catalog;
        // completion runs from the updater's callback.
        this.editionUpdater.updateEditions { editionUpdaterCompletion ->
            completion(true)
        }
    }

    /**
     * Reads the ad manager from AdManagerHolder, so it must run after initialize has configured
     * that holder. DYNAMIC mode turns preplaced ads on; every other mode passes false.
     */
    internal fun configureMaggio(epaperAdPlacementMode: EpaperAdPlacementMode, enableCrosswords: Boolean) {
        val adManager = AdManagerHolder.adManager()
        // The window manager supplies the default display that Maggio is configured with.
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        Maggio.configureInstance(adManager, windowManager.defaultDisplay, context)
        MaggioPrivateApi.injectPreplacedAdsMode(Maggio.getInstance(), epaperAdPlacementMode === EpaperAdPlacementMode.DYNAMIC)
        MaggioPrivateApi.injectEnableCrosswords(Maggio.getInstance(), enableCrosswords)
    }

    /**
     * Analytics events are written only when a listener was given; the listener is wrapped in an
     * EventSink and writing is enabled.
     */
    private fun configureAnalytics() {
        analyticsListener?.let {
            AnalyticsEventWriter.configure(true, EventSink(it))
        }
    }

    /**
     * Returns early, leaving editionsListProvider unchanged, when either the issue list URL
     * template or the orgs are missing; on a first initialize that means it stays null.
     */
    internal fun configureEditionsListProvider(appConfig: Appconfig) {

        val editionsIssueListUrlTemplate = appConfig.editionsIssueListUrlTemplate ?: return
        val editionsOrgs = appConfig.editionsOrgs ?: return

        val storageLocationProvider: () -> StorageOption = { StorageOption.INTERNAL }

        // The orgs are copied to a list; the etag and hash stores built in init are shared with
        // this provider.
        this.editionsListProvider = EditionsListProvider(context,
                editionsIssueListUrlTemplate,
                editionsOrgs.toList(),
                AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                issuesEtagStore,
                issuesHashStore,
                ExecutorPool.fsExecutor,
                storageLocationProvider)
    }
}
