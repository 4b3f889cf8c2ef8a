/*
 * Sets up the app's shared services (crash reporting, ads, promise handling) when constructed,
 * then starts the book library in one of two modes and publishes the resulting objects through the
 * BooksAppProvider slots. A host calls one start method once construction has finished. With
 * entitlements, this class builds its own login, entitlements and email-verify components and
 * reconfigures them from appconfig data whenever that data arrives. Without entitlements, the
 * caller supplies the token, login and user-information objects instead. Application lifecycle
 * callbacks then update the crash-reporting state tag and refresh entitlements on each return to
 * the foreground.
 */
package fi.selbenix.booksappui

import android.app.Application

import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.booklibrary.library.EditionsBooksContext
import fi.selbenix.booklibrary.library.EditionsInitToken
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booklibraryui.analytics.EditionsEventLogger
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.BooksAppBookOpening
import fi.selbenix.booksappui.entitlements.BooksAppTokenProvider
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.PreferencesUserInformationGateway
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.Editions

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.android.startKovenant
import nl.komponents.kovenant.ui.failUi

class BooksAppCoordinator(private val application: Application, private val applicationIdentifier: String, activityCallbacks: BooksAppActivityCallbacks) : ApplicationLifecycle.Callbacks {
	val adManager: AdManager
	val appdataNetworking: IAppdataNetworking

	private val applicationLifecycle: ApplicationLifecycle
	/**
	 * Set only by configureEntitlementsProvider; stays null in the without-entitlements mode, so
	 * onAppToForeground then refreshes nothing.
	 */
	private var entitlementsProvider: AlpoEntitlementsProvider? = null

	init {
		// Crash reporting is initialised before anything else so that failures in the later setup
		// steps can be reported.
		CrashReportingUtils.init(application)

		RichieErrorReporting.configure(CrashReportingUtils)
		applicationLifecycle = ApplicationLifecycle(application, this)
		adManager = AdManager.create(application, applicationIdentifier, false)
		appdataNetworking = AdsPrivateApi.appdataNetworking(adManager)
		Log.level = 3

		configureKovenant()

		BooksAppProvider.activityCallbacks.set(activityCallbacks)
	}

	fun startWithEntitlements(appAppconfigDataCallback: ((String) -> Unit)?,
							  categoryListIconProvider: CategoryListIconProvider?,
							  eventLoggingWillStartCallback: ((() -> Unit) -> Unit)?) {
		val controller = BookLibraryController
		// Runs each time appconfig data arrives: it forwards the data to the caller first, then
		// creates or updates the entitlements provider and email-verify gateway from the newest
		// AppconfigHolder values.
		val appconfigDataCallback: (String) -> Unit = { appconfigData ->
			appAppconfigDataCallback?.invoke(appconfigData)

			configureEntitlementsProvider(controller)
			configureEmailVerifyNetworkGateway(appdataNetworking)
		}

		val presenterFactory = PresenterFactory(application, ContentFeedState)
		BooksAppProvider.loginPresenter.set(presenterFactory.loginViewPresenter())
		BooksAppProvider.presenterFactory.set(Optional(presenterFactory))
		val tokenProvider = BooksAppTokenProvider(application)

		val (editions, token) = configureEditions(tokenProvider)
		BookLibraryController.start(
			context = application,
			adManager = adManager,
			tokenProvider = tokenProvider,
			appconfigDataCallback = appconfigDataCallback,
			eventLoggingWillStartCallback = eventLoggingWillStartCallback,
			categoryListIconProvider = categoryListIconProvider,
			bookOpening = BooksAppBookOpening(application),
			editionsBooksContext = EditionsBooksContext(editions, token)
		)

		// Also called directly after start, so an appconfig already held before the first callback
		// still configures entitlements; repeat calls only update the URL.
		configureEntitlementsProvider(controller)

		BooksAppProvider.bookLibraryController.set(controller)
	}

	fun startWithoutEntitlements(tokenProvider: TokenProvider,
								 categoryListIconProvider: CategoryListIconProvider?,
								 loginStateProvider: LoginStateProvider,
								 userInformationGateway: UserInformationGateway,
								 loginPresenter: LoginPresenter) {
		val controller = BookLibraryController
		val (editions, token) = configureEditions(tokenProvider)
		// The optional slots are set to empty values rather than left unset, so readers see them
		// as configured but absent.
		BooksAppProvider.presenterFactory.set(Optional(null))
		BooksAppProvider.loginStateProvider.set(loginStateProvider)
		BooksAppProvider.userInformationGateway.set(userInformationGateway)
		BooksAppProvider.loginPresenter.set(loginPresenter)
		BooksAppProvider.alpoUserInformation.set(Optional(null))
		BooksAppProvider.entitlementsProvider.set(Optional(null))
		BookLibraryController.start(
			context = application,
			adManager = adManager,
			tokenProvider = tokenProvider,
			categoryListIconProvider = categoryListIconProvider,
			editionsBooksContext = EditionsBooksContext(editions, token)
		)

		BooksAppProvider.bookLibraryController.set(controller)
	}

	/**
	 * Initialisation runs asynchronously; the returned token records completion through
	 * setInitCompleted, and both are passed to EditionsBooksContext so the library can wait on
	 * that result.
	 */
	private fun configureEditions(tokenProvider: TokenProvider): Pair<Editions, EditionsInitToken> {
		val eventLogger = EditionsEventLogger
			.apply {
				setAdManager(this@BooksAppCoordinator.adManager)
			}

		val editions = Editions(
			appId = applicationIdentifier,
			tokenProvider = tokenProvider,
			analyticsListener = eventLogger,
			context = application,
			adManager = adManager
		)

		val token = EditionsInitToken()
		editions.initialize { token.setInitCompleted(it) }

		return Pair(editions, token)
	}

	private fun configureEntitlementsProvider(bookLibraryController: BookLibraryController) {
		val appconfig = AppconfigHolder.appconfig
		// Does nothing until appconfig with an access-token verify URL exists, which is why
		// callers may invoke it before and after the data arrives.
		val url = appconfig?.accessTokenVerifyUrl ?: return

		// Components are created and published only once; later calls fall through and only push
		// the current URL to the existing provider.
		if (!BooksAppProvider.entitlementsProvider.isSet) {
			val userInformationGateway = PreferencesUserInformationGateway(application)
				.apply { configureBookBillingAnalyticsExtraAttributes(bookLibraryController, this) }

			val urlDownloadQueue = URLDownloadQueue("Alpo entitlements queue", application)

			val provider = AlpoEntitlementsProvider(
				urlDownloadQueue,
				urlDownloadQueue.urlDownloadFactory,
				userInformationGateway
			)

			BooksAppProvider.entitlementsProvider.set(Optional(provider))
			BooksAppProvider.userInformationGateway.set(userInformationGateway)
			// The same preferences gateway fills the user-information, login-state and
			// user-information slots, so all three reflect one login state.
			BooksAppProvider.loginStateProvider.set(userInformationGateway)
			BooksAppProvider.alpoUserInformation.set(Optional(userInformationGateway))
			entitlementsProvider = provider
		}
		entitlementsProvider?.setUrl(url)
	}

	private fun configureEmailVerifyNetworkGateway(appdataNetworking: IAppdataNetworking) {
		val appconfig = AppconfigHolder.appconfig
		val prefixUrl = appconfig?.emailverifyPrefixUrl ?: return

		// Created once; later appconfig updates only change the prefix URL of the published
		// gateway.
		if (BooksAppProvider.emailVerifyNetworkGateway.isSet) {
			BooksAppProvider.emailVerifyNetworkGateway.get()?.setPrefixUrl(prefixUrl)
		}
		else {
			EmailVerifyNetworkGateway(appdataNetworking).apply {
				setPrefixUrl(prefixUrl)
				BooksAppProvider.emailVerifyNetworkGateway.set(this)
			}
		}
	}

	private fun configureBookBillingAnalyticsExtraAttributes(bookLibraryController: BookLibraryController,
															 userInformationGateway: PreferencesUserInformationGateway) {
		// Rebuilt on every call so the values are current; for example, a token with sub "u1" and
		// a trial subscription gives {"userId": "u1", "trial": true}, and no token or response
		// gives an empty map.
		fun extraAttributes() = mutableMapOf<String, Any>().apply {
			userInformationGateway.tokenData?.sub?.let { userId -> put("userId", userId) }
			userInformationGateway.response.value.value?.subscriptionInfo?.let { subscriptionInfo -> put("trial", subscriptionInfo.trial) }
		}

		bookLibraryController.setAnalyticsExtraAttributes(extraAttributes())
		// On every login change the attributes are resent, then the library's user state is
		// refreshed when logged in or reset when logged out.
		userInformationGateway.loginStateDidChange.subscribe {
			bookLibraryController.setAnalyticsExtraAttributes(extraAttributes())

			if (userInformationGateway.isLoggedIn) {
				bookLibraryController.refreshUserState()
			}
			else
			{
				bookLibraryController.resetUserState()
			}
		}
	}

	private fun configureKovenant() {
		startKovenant()
		Kovenant.context {
			// Replaces the handler for a promise completed more than once with one that does
			// nothing, so repeat completions are ignored.
			multipleCompletion = { _, _ -> }
		}
	}

	override fun onAppToForeground() {
		CrashReportingUtils.setForeground(true)

		// Any failure of the refresh is handled on the UI thread by an empty callback, so it is
		// dropped; a null promise skips this.
		entitlementsProvider?.let { entitlementProvider ->
			entitlementProvider.refreshEntitlements()
			?.failUi { }
		}
	}

	override fun onAppToBackground() {
		CrashReportingUtils.setForeground(false)
	}
}
