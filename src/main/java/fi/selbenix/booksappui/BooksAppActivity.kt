/*
 * Hosts the book library screen behind a launch overlay and drives it from the content feed state.
 * onCreate shows the overlay, registers a feed listener and gets the login presenter and library
 * configuration from BooksAppProvider. When the feed reports READY, the overlay is removed, an
 * appconfig alert is shown if there is one, and login is presented after it. WAITING resets the
 * library and brings the overlay back, and FAILED shows a content fetch error alert. The feed
 * listener is added in onCreate and onResume and removed in onStop, and the user information alert
 * subscription is held in disposeBag, which is cleared in onPause.
 */
package fi.selbenix.booksappui

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.selbenix.booklibraryui.AlertPresenter
import fi.selbenix.booklibraryui.AppconfigAlertPresenter
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookLibraryUiConfiguration
import fi.selbenix.booklibraryui.ContentFeedState
import fi.selbenix.booklibraryui.TabBarType
import fi.selbenix.booksappui.login.LoginViewPresenter
import fi.selbenix.booksappui.ui.ActionBarController
import fi.selbenix.booksappui.ui.LaunchOverlayController
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.LaunchUtils
import fi.selbenix.rxjava.disposables.CompositeDisposable

class BooksAppActivity : AppCompatActivity() {
    val disposeBag = CompositeDisposable()
    private var alertReceiver: AlertReceiver? = null
    private val activityCallbacks = BooksAppProvider.activityCallbacks
    private var launchOverlayController: LaunchOverlayController? = null
    private var loginViewPresenter: LoginViewPresenter? = null
    /**
     * READY, WAITING and FAILED each trigger a screen transition; any other state is ignored.
     */
    private val contentFeedUpdateListener = { state: ContentFeedState.State ->
        when (state) {
            ContentFeedState.State.READY -> appReadyToLaunch()
            ContentFeedState.State.WAITING -> resetState()
            ContentFeedState.State.FAILED -> Alerts.appContentFetchErrorAlert(this)
            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // On a duplicate launch the activity finishes, but super.onCreate and setContentView still
        // run because Android requires super.onCreate; the isFinishing check below then skips the
        // rest of the setup.
        if (LaunchUtils.isTryingToLaunchNewMainActivity(this)) {
            finish()
        }

        super.onCreate(savedInstanceState)
        CrashReportingUtils.setLaunchMode(savedInstanceState)
        setContentView(R.layout.activity_books_app)

        if (isFinishing) {
            return
        }
        // loginViewPresenter stays null if the factory holds no value, and every later use of it
        // is null-safe.
        BooksAppProvider.presenterFactory
            .get { presenterFactory ->
                loginViewPresenter = presenterFactory.value?.loginViewPresenter()
            }
        launchOverlayController = LaunchOverlayController(
            activity = this,
            layout = R.layout.launch_overlay,
            containerView = findViewById(R.id.splash_container),
            hideContainerView = true
        )
        launchOverlayController?.showOverlay()
        ContentFeedState.addListener(contentFeedUpdateListener)
        // activityCallbacks.onCreate may return null, in which case the library gets no header
        // updater and no UI configuration.
        activityCallbacks.get { activityCallbacks ->
            val viewStateProviders = activityCallbacks.onCreate(this)
            // The action bar back button goes through onBackPressed so the library controller gets
            // the first chance to consume it.
            val actionBarController = object : ActionBarController.ActionListener {
                override fun onBackButtonPressed() {
                    this@BooksAppActivity.onBackPressed()
                }
            }.let { ActionBarController(this, it) }
            // A null filter list gives a null uiConfiguration rather than a configuration with no
            // filters.
            BookLibraryController.showLibraryInView(
                activity = this,
                containerView = findViewById(R.id.container),
                fragmentManager = this.supportFragmentManager,
                tabBarType = TabBarType.BOTTOM,
                tabs = activityCallbacks.tabs,
                actionBarProvider = actionBarController,
                featuredHeaderViewUpdater = viewStateProviders?.featuredHeaderViewUpdater,
                uiConfiguration = viewStateProviders?.filters
                    ?.let { filters -> BookLibraryUiConfiguration(libraryFilters = filters) }
            )
        }
        alertReceiver = AlertReceiver(this)

        BooksAppProvider.alpoUserInformation.get {alpoUserInformation ->
            alpoUserInformation.value?.response?.subscribeBy {
                // Responses without a value are skipped; each alert in a present list is shown
                // under the entitlements key.
                val response = it.value ?: return@subscribeBy
                response.alerts?.let { alerts ->
                    showEntitlementsAlerts(this, alerts)
                }
            }?.let { disposeBag.add(it) }
        }

    }

    override fun onResume() {
        super.onResume()
        checkAppLaunchState()

        // Skips the login prompt when the activity is already finishing, for example after the
        // duplicate-launch check in onCreate.
        if (isFinishing) {
            return
        }

        loginViewPresenter?.presentLoginIfNeeded(this)
    }

    override fun onPause() {
        super.onPause()
        // Disposes the user information subscription made in onCreate.
        disposeBag.clear()
    }

    override fun onStop() {
        super.onStop()
        // Stops feed callbacks while the activity is stopped; checkAppLaunchState in onResume adds
        // the listener again.
        ContentFeedState.removeListener(contentFeedUpdateListener)
    }

    override fun onDestroy() {
        BookLibraryController.onDestroyView(this)
        alertReceiver?.onDestroy()
        super.onDestroy()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        BookLibraryController.verifyViewStateAfterActivityRestore()
    }

    override fun onBackPressed() {
        // Falls back to the default back behaviour only when the library controller returns false.
        if (!BookLibraryController.handleBackPressed()) {
            super.onBackPressed()
        }
    }

    private fun checkAppLaunchState() {
        ContentFeedState.addListener(contentFeedUpdateListener)
        // A feed that is already READY is handled here directly instead of waiting for a listener
        // call.
        if (ContentFeedState.state == ContentFeedState.State.READY) {
            appReadyToLaunch()
        }
    }

    /**
     * Runs on WAITING: clears the library view state and covers the screen with the overlay until
     * READY arrives again.
     */
    private fun resetState() {
        BookLibraryController.resetLibraryViewState()
        launchOverlayController?.showOverlay()
    }

    private fun appReadyToLaunch() {
        launchOverlayController?.removeOverlay()
        // Login is deferred until the appconfig alert finishes, through the onComplete callback.
        showAppconfigAlertIfNeeded {
            loginViewPresenter?.presentLoginIfNeeded(this)
        }
    }

    private fun showAppconfigAlertIfNeeded(onComplete: () -> Unit) {
        val appconfig = AppconfigHolder.appconfig
        // With no appconfig there is no alert to show, so the continuation runs at once.
        if (appconfig == null) {
            onComplete()
            return
        }
        AppconfigAlertPresenter.presentAlert(this, appconfig, onComplete)
    }

    private fun showEntitlementsAlerts(activity: Activity, alerts: List<AlertDescription>) {
        alerts.forEach { alert ->
            AlertPresenter.presentAlert(
                activity,
                "fi.selbenix.booksappui.entitlements",
                alert
            )
        }
    }
}
