/*
 * Walks the settings tab from signed out to signed in and back: dismissing the login, opening a
 * help link, signing in with the code the stub server records, picking a profile, opening an
 * account link in the web view and signing out. It ends by recreating the activity and checking
 * that the old settings view controller can be garbage collected.
 */
package fi.obdevel.sarmaplus

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.FragmentActivity
import fi.selbenix.booksappui.WebViewActivity
import fi.selbenix.booksappui.login.LoginActivity
import fi.selbenix.testing.awaitMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.SignInEndpoints
import java.lang.ref.WeakReference
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = SarmaApplication::class, qualifiers = "w480dp-h2400dp")
class SignInAndSettingsTest : OnSampleData() {
    private val email = "family@example.com"

    @Test
    fun loginIsDismissedThenSettingsSignInWithAProfileOpenLinksAndSignOut() {
        val app = App()
        // The library is ready: the login is presented, and dismissed.
        app.follow<LoginActivity>()
        app.tap("Not now")
        // Not now finishes the login, so the launcher activity is again the screen on top.
        assertEquals(app.activity, app.screen)

        app.tap("Settings")
        val signedOut = listOf("Account", "Manage account", "Sign in", "Help", "FAQ", "Contact us", "Feedback", "Privacy policy", "1.0")
        // Compares only the run of texts from Account on, so texts earlier on the screen do not
        // matter.
        assertEquals(signedOut, app.texts().dropWhile { it != "Account" }.take(signedOut.size))
        app.tap("FAQ")
        val faq = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(server.baseUrl + "/help/faq"), faq.action to faq.data)
        // The session extra shows the link was opened as a custom tab rather than as a plain view
        // intent.
        assertTrue(faq.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // Signing in: the code that the mail carries, then the account's second profile.
        app.tap("Sign in")
        app.follow<LoginActivity>()
        app.type("Email address", email)
        app.tap("Send code")
        // The stub server keeps the codes it would have mailed, keyed by email address.
        val signIn = server.endpoints.filterIsInstance<SignInEndpoints>().single()
        awaitMain { signIn.codes[email] != null }
        app.type("Code from the email", signIn.codes[email]!!)
        app.tap("Sign in")
        app.text("Anna (primary user)")
        app.tap("Ville")
        // Picking a profile finishes the login, leaving the launcher activity on top.
        awaitMain { app.screen == app.activity }
        app.text("Sign out")
        val signedIn = listOf("Account",
            "Manage account", "Family plan", "Sign out", "Help")
        assertEquals(signedIn, app.texts().dropWhile { it != signedIn[0] }.take(signedIn.size))
        assertTrue(app.texts().contains("$email (Ville)"))

        // A link of the account opens in the web view.
        app.tap("Family plan")
        // The web view activity receives the account link as a URL extra.
        assertEquals(URL(server.baseUrl + "/account/family"), app.follow<WebViewActivity>().intent.getSerializableExtra("url"))
        app.screen.finish()

        app.tap("Sign out")
        app.text("Sign in")
        assertFalse(app.texts().contains("Family plan"))

        // Recreated, the activity's settings let go of the list they showed.
        val controller = settingsController(app)
        app.activity.recreate()
        // Runs the collector on every check until the weak reference has cleared.
        awaitMain { System.gc(); controller.get() == null }
    }

    /** Held weakly, and looked up in a frame of its own, so that only the app can keep it. */
    private fun settingsController(app: App) = WeakReference((app.activity as FragmentActivity).supportFragmentManager.fragments
        .flatMap { it.childFragmentManager.fragments }.filterIsInstance<SettingsFragment>().single().viewController!!)
}
