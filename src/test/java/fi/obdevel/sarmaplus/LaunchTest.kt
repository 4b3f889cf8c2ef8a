/*
 * Checks the first screen: the library's headline texts and tabs show, the login activity is
 * started over it, and the My books tab offers Edit.
 */
package fi.obdevel.sarmaplus

import fi.selbenix.booksappui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SarmaApplication::class, qualifiers = "w480dp-h2400dp")
class LaunchTest : OnSampleData() {
    @Test
    fun launchShowsTheLibraryWithItsTabsAndPresentsTheLogin() {
        val app = App()
        assertTrue(app.texts().containsAll(listOf("Book of the week", "Harbour Lights", "Featured", "My books", "Settings")))
        // Reads the intent without starting it, so the library stays the screen on top.
        assertEquals(LoginActivity::class.java.name, shadowOf(app.activity).nextStartedActivity.component!!.className)
        app.tap("My books")
        app.text("Edit")
    }
}
