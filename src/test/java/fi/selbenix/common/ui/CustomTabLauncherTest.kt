/*
 * Checks that CustomTabLauncher.openWebView starts a VIEW intent for the page that carries Custom
 * Tabs extras: the toolbar colour from the library's colour resource, and a request to show the
 * page title. Robolectric only records the started intent, so no browser is launched.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.selbenix.common.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CustomTabLauncherTest {
    @Test
    fun opensThePageInACustomTabWithTheAppColours() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        CustomTabLauncher.openWebView(activity, URL("https://example.org/faq"))

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://example.org/faq"), intent.data)
        // The toolbar colour is read from the activity's resources at run time, so the check
        // follows whatever value the resource holds.
        assertEquals(activity.getColor(R.color.richieCommonCustomTabToolbarColor), intent.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0))
        // A default of -1 is not a title-visibility constant, so a missing extra fails the
        // assertion instead of passing by accident.
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, intent.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, -1))
    }
}
