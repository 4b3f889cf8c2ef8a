/*
 * Checks, under Robolectric, which appconfig alerts AlertPresenter.presentAlerts shows in a
 * dialog, and what their buttons do. Each test builds alerts with alert() and shows them through
 * present(). All calls in a test share the "alerts" preference file, so a repeat call sees what an
 * earlier one recorded as shown. The whole class runs with the default zone set west of UTC before
 * any test.
 */
package fi.selbenix.common.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import fi.selbenix.common.appconfig.AlertDescription
import fi.selbenix.common.appconfig.GsonProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class AlertPresenterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    companion object {
        // Captured when the companion initializes, which happens before westOfUtc changes the
        // default, so restoreZone can put back the JVM's own zone.
        private val zone = TimeZone.getDefault()

        /** The app starts, and reads its appconfigs, in a zone west of UTC, as on a device there. */
        @BeforeClass @JvmStatic
        fun westOfUtc() = TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"))

        // Puts the saved zone back, so later test classes in the same JVM do not inherit
        // GMT-05:00.
        @AfterClass @JvmStatic
        fun restoreZone() = TimeZone.setDefault(zone)
    }

    private fun alert(id: String, nagType: String, maxVersion: Int? = null, modified: Date? = null) =
        AlertDescription(
            "Title $id",
            listOf(AlertDescription.Button("Open", URL("https://example.org/$id")), AlertDescription.Button("Later", null)),
            id, maxVersion, nagType, modified,
        )

    private fun latest(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    private fun present(vararg alerts: AlertDescription): AlertDialog? {
        // Clearing the shadow's record makes latest() return null unless this very call showed a
        // dialog. Without it, a call that shows nothing would return the previous call's dialog.
        ShadowAlertDialog.reset()
        AlertPresenter.presentAlerts(activity, alerts.toList(), "alerts")
        return latest()
    }

    @Test
    fun showsAOnceAlertOnlyUntilItHasBeenShownUnlessItChanges() {
        assertEquals("Title once", shadowOf(present(alert("once", "once"))).title)
        assertNull(present(alert("once", "once")))
        // A modified date a minute ahead of now counts as a change, so the same once alert is
        // shown a second time.
        assertEquals("Title once", shadowOf(present(alert("once", "once", modified = Date(System.currentTimeMillis() + 60_000)))).title)
    }

    @Test
    fun anAppconfigAlertChangedBeforeItShowedIsNotShownAgain() {
        // The time is written in UTC with a literal Z, as the appconfig JSON carries it, and Gson
        // parses it while the default zone is GMT-05:00. An hour-old time read as local time would
        // land four hours in the future. It would then look changed after the showing, and the
        // second call would show it again.
        val utc = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val alert = GsonProvider.defaultGson.fromJson("""{"title": "Title read", "buttons": [], "identifier": "read", "nag_type": "once",
            "modified": "${utc.format(Date(System.currentTimeMillis() - 3_600_000))}"}""", AlertDescription::class.java)
        assertEquals("Title read", shadowOf(present(alert)).title)
        assertNull(present(alert))
    }

    @Test
    fun showsAnAlwaysAlertAgainOnlyAfterFiveMinutes() {
        // The key for an always alert's last showing is "lastshown always", in epoch milliseconds.
        // 400 000 ms is past five minutes (300 000 ms), so the first call shows it. That call
        // records a fresh time, so the second call, moments later, shows nothing.
        activity.getSharedPreferences("alerts", 0).edit().putLong("lastshown always", System.currentTimeMillis() - 400_000).apply()
        assertEquals("Title always", shadowOf(present(alert("always", "always"))).title)
        assertNull(present(alert("always", "always")))
    }

    @Test
    fun skipsAlertsForNewerVersionsAndShowsTheNextWhenOneIsAnswered() {
        // "old" carries maxVersion 0 and is skipped. Only one dialog is shown at a time, so
        // "first" appears while "second" waits.
        val dialog = present(alert("old", "always_quit", maxVersion = 0), alert("first", "once"), alert("second", "once"))
        assertEquals("Title first", shadowOf(dialog).title)

        // Item 0 is the "Open" button. Choosing it starts ACTION_VIEW on the first alert's URL and
        // then presents the next alert.
        shadowOf(dialog).clickOnItem(0)

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/first", opened.dataString)
        assertEquals("Title second", shadowOf(latest()).title)
        // Only one activity was started: presenting the second alert does not open its URL by
        // itself.
        assertSame(null, shadowOf(activity).nextStartedActivity)
    }
}
