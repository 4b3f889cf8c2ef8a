/*
 * Shows the settings list as a tab fragment and keeps the action bar title in step with the
 * signed-in user. When the view is built, several app-wide providers are combined, and a settings
 * controller is created only once all of them and the app config are ready. The controller's title
 * stream writes into loggedInEmail, and the library controller then refreshes the action bars,
 * which read that field back through actionBarTitle. Both subscriptions sit in one bag that is
 * emptied when the view is destroyed.
 */
package fi.obdevel.sarmaplus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibrary.library.BookLibrary
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.booksappui.settings.SettingsViewController
import fi.selbenix.common.Optional
import fi.selbenix.common.appconfig.AppconfigHolder
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable

class SettingsFragment : ActionBarUpdatingFragment() {
  internal var viewController: SettingsViewController? = null
  internal val disposeBag: CompositeDisposable = CompositeDisposable()
  /**
   * Starts empty, so the title is blank until the controller first reports one.
   */
  internal var loggedInEmail: String = ""

  /**
   * Matches the id SettingsTab returns from getId.
   */
  override val actionBarId: Int?
    get() = R.id.booksappui_navigation_settings

  override val actionBarTitle: String
    get() = loggedInEmail

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = inflater.inflate(R.layout.fragment_settings, container, false)

    // The settings controller is built only after all six providers emit, because the zip function
    // runs once with every value. The app config is read then, as the tab is made before it is
    // fetched; without one the list stays empty. The zip and the title subscription end with the
    // view.
    disposeBag.add(Single.zip(
      BooksAppProvider.loginStateProvider.singleSource,
      BooksAppProvider.userInformationGateway.singleSource,
      BooksAppProvider.loginPresenter.singleSource,
      BooksAppProvider.alpoUserInformation.singleSource,
      BooksAppProvider.entitlementsProvider.singleSource,
      BooksAppProvider.bookLibraryController.singleSource,
      fun(
        loginState: LoginStateProvider,
        userInformationGateway: UserInformationGateway,
        loginPresenter: LoginPresenter,
        alpoUserInformation: Optional<AlpoUserInformation>,
        entitlementsProvider: Optional<AlpoEntitlementsProvider>,
        bookLibraryController: BookLibraryController
      ): Boolean? {
        // The early return only skips setup for this view; nothing retries it later in this
        // method.
        val appconfig = AppconfigHolder.appconfig ?: return null
        // Looked up on the view inflated above, not on getView(), which is not set until
        // onCreateView returns.
        val viewToSetup = view.findViewById<RecyclerView>(R.id.settings_list_view)
        viewController = SettingsViewController(
          viewToSetup,
          { activity },
          appconfig,
          loginState,
          userInformationGateway,
          loginPresenter,
          alpoUserInformation.value,
          entitlementsProvider.value,
          null
        )

        // Null only if the controller was not assigned; in that case no title updates arrive.
        val subscription = viewController?.topBarShouldUpdate?.subscribe(
          fun(title: Optional<String>) {
            // A missing title becomes an empty string, so actionBarTitle never returns null.
            loggedInEmail = title.value ?: ""
            // The email is stored first, so that when the bars refresh they read the new title.
            bookLibraryController.updateActionBars()
          }
        )

        if (subscription != null) {
          // The returned Boolean only tells whether the bag took the subscription; the bare
          // subscribe() below uses no result.
          return disposeBag.add(subscription)
        }

        return null
      }
    ).subscribe())

    return view
  }

  /**
   * The controller is torn down before the bag is cleared, and the reference is dropped so no
   * stale view is reused if the view is rebuilt.
   */
  override fun onDestroyView() {
    viewController?.onDestroyView()
    viewController = null
    disposeBag.clear()
    super.onDestroyView()
  }

  override fun onBookLibraryUpdated(bookLibrary: BookLibrary) {
  }
}
