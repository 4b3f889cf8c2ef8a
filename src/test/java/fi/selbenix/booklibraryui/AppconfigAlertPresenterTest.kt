/*
 * Checks how AppconfigAlertPresenter shows an appconfig's alert according to its nag type and
 * maximum version, and when it calls its completion. appconfig builds the config from JSON with
 * one button whose action URL ends in the identifier. present clears the recorded dialogs first,
 * so a null dialog means nothing was shown on that call.
 */
package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Intent
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.GsonProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppconfigAlertPresenterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * A null maxVersion is written into the JSON as null.
     */
    private fun appconfig(identifier: String, nagType: String, maxVersion: Int? = null) = GsonProvider.defaultGson.fromJson(
        """{"app_content_url": "http://localhost/feed.json", "book_prefix_url": "http://localhost/books/",
           "alert": {"title": "Update $identifier", "identifier": "$identifier", "nag_type": "$nagType", "max_version": $maxVersion,
           "buttons": [{"title": "Open", "actionURL": "https://example.org/$identifier"}]}}""",
        Appconfig::class.java
    )

    /** Presents the appconfig's alert; the dialog shown, if any, and whether the presenter completed. */
    private fun present(appconfig: Appconfig): Pair<android.app.AlertDialog?, Boolean> {
        ShadowAlertDialog.reset()
        var completed = false
        AppconfigAlertPresenter.presentAlert(activity, appconfig) { completed = true }
        return ShadowAlertDialog.getLatestAlertDialog() to completed
    }

    @Test
    fun alertsAreShownByTheirNagTypeAndVersionAndCompleteOnTheirButton() {
        // A "once" alert shows and stays open without completing; shown again with the same
        // identifier, nothing appears and completion comes at once.
        val (once, onceCompleted) = present(appconfig("once", "once"))
        assertEquals("Update once", shadowOf(once).title)
        assertEquals(false, onceCompleted)
        assertEquals(null to true, present(appconfig("once", "once")))

        val (always, _) = present(appconfig("always", "always"))
        // Choosing the button opens its action URL with a view intent.
        shadowOf(always).clickOnItem(0)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/always", opened.dataString)
        // After its button was used, an "always" alert with the same identifier is not shown again
        // either.
        assertEquals(null to true, present(appconfig("always", "always")))

        // With max_version 0 this alert is not shown, completion comes at once, and no activity is
        // started.
        assertEquals(null to true, present(appconfig("quit", "always_quit", maxVersion = 0)))
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
