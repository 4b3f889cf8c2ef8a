/*
 * Each field is a ProviderSingleWrapper for one part, and the object is shared by the whole
 * process. Readers take a part through its wrapper, so they need not know when during startup it
 * is set.
 */
package fi.selbenix.booksappui

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.booksappui.entitlements.LoginStateProvider
import fi.selbenix.booksappui.entitlements.UserInformationGateway
import fi.selbenix.booksappui.login.LoginPresenter
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Process-wide holder of the app's parts. BooksAppCoordinator sets each once; readers wait for a
 * part through its wrapper. Parts that may be absent are wrapped in Optional.
 */
object BooksAppProvider {
    val activityCallbacks = ProviderSingleWrapper<BooksAppActivityCallbacks>()
    /**
     * Optional lets a part be set as absent, which readers can tell apart from a part not set yet;
     * the same holds for alpoUserInformation and entitlementsProvider.
     */
    val presenterFactory = ProviderSingleWrapper<Optional<PresenterFactory>>()
    val loginPresenter = ProviderSingleWrapper<LoginPresenter>()
    val loginStateProvider = ProviderSingleWrapper<LoginStateProvider>()
    val userInformationGateway = ProviderSingleWrapper<UserInformationGateway>()
    val alpoUserInformation = ProviderSingleWrapper<Optional<AlpoUserInformation>>()
    val entitlementsProvider = ProviderSingleWrapper<Optional<AlpoEntitlementsProvider>>()
    val emailVerifyNetworkGateway = ProviderSingleWrapper<EmailVerifyNetworkGateway>()
    val bookLibraryController = ProviderSingleWrapper<BookLibraryController>()
}
