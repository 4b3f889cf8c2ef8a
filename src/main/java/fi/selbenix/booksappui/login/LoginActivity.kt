/*
 * Hosts the login screen but builds its LoginActivityController only after four providers all
 * deliver their values through Singles.all. Until then the controller is null, so new intents are
 * dropped and back presses do nothing, because onBackPressed never calls super. Once the
 * controller exists, it receives the launching intent and every later intent and back press.
 */
package fi.selbenix.booksappui.login

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booksappui.BooksAppProvider
import fi.selbenix.booksappui.R
import fi.selbenix.booksappui.entitlements.AlpoEntitlementsProvider
import fi.selbenix.booksappui.entitlements.AlpoUserInformation
import fi.selbenix.booksappui.entitlements.EmailVerifyNetworkGateway
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.unsafeCast

/**
 * Activity hosting the login view.
 */
class LoginActivity : AppCompatActivity() {
    /**
     * Stays null until the Singles.all callback runs.
     */
    private var activityController: LoginActivityController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The results arrive in the same order as this list, so the index-based casts below depend
        // on keeping the order unchanged.
        Singles.all(
            listOf(
                BooksAppProvider.entitlementsProvider.singleSource,
                BooksAppProvider.emailVerifyNetworkGateway.singleSource,
                BooksAppProvider.alpoUserInformation.singleSource,
                BooksAppProvider.bookLibraryController.singleSource,
            ),
        ) { results ->
            val entitlementsProvider = results[0].unsafeCast<Optional<AlpoEntitlementsProvider>>().value
            val emailVerifyClient = results[1] as EmailVerifyNetworkGateway
            val alpoUserInformation = results[2].unsafeCast<Optional<AlpoUserInformation>>().value
            val bookLibraryController = results[3] as BookLibraryController

            // Throws IllegalStateException when either Optional is empty, which stops the
            // controller from being created.
            check(entitlementsProvider != null)
            check(alpoUserInformation != null)

            // Gets the intent that launched the activity, while later intents arrive through
            // onNewIntent.
            activityController = LoginActivityController(
                this,
                emailVerifyClient,
                entitlementsProvider,
                alpoUserInformation,
                bookLibraryController,
                intent,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        activityController?.handleIntent(intent)
    }

    override fun onBackPressed() {
        activityController?.onBackPressed()
    }
}
