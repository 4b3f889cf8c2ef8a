/*
 * Starts the shared books app coordinator when the process starts, passing the ads app id from
 * resources and the tab and filter callbacks.
 */
package fi.obdevel.sarmaplus

import android.app.Application
import fi.selbenix.booksappui.BooksAppCoordinator

class SarmaApplication : Application() {
  /**
   * Assigned in onCreate; any read before that throws.
   */
  private lateinit var appCoordinator: BooksAppCoordinator

  override fun onCreate() {
    super.onCreate()

    val adsAppId = getString(R.string.richie_ads_app_id)
    val activityCallbacks = ActivityCallbacks()

    appCoordinator = BooksAppCoordinator(
      this,
      adsAppId,
      activityCallbacks
    )
    appCoordinator.startWithEntitlements(null, null, null)
  }
}
