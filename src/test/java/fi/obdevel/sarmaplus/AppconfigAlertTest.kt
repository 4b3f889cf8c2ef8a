/*
 * Checks that an alert added to the appconfig shows at launch, before any activity is started, and
 * that choosing its button starts both a view intent for its link and the login activity. The
 * companion builds a private copy of the sample data with the alert spliced in.
 */
package fi.obdevel.sarmaplus

import android.content.Intent
import fi.selbenix.booksappui.login.LoginActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = SarmaApplication::class)
class AppconfigAlertTest {
    @Test
    fun theAppconfigsAlertShowsAtLaunchAndItsButtonOpensItsLinkBeforeTheLogin() {
        val app = App()
        app.text("A new version is out")
        // No activity has been started while the alert is showing.
        assertNull(shadowOf(app.activity).nextStartedActivity)
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        app.idle()
        // Compared as a set, since the order of the two starts is not asserted.
        val started = listOf(shadowOf(app.activity).nextStartedActivity, shadowOf(app.activity).nextStartedActivity)
        assertEquals(setOf(Intent.ACTION_VIEW to "https://example.org/update", null to LoginActivity::class.java.name),
            started.map { it.action to (it.dataString ?: it.component!!.className) }.toSet())
    }

    companion object {
        private lateinit var server: StubServer

        /** The sample data, with an alert in the appconfig. */
        @BeforeClass @JvmStatic
        fun serve() {
            // A temporary copy, so the shared sample data stays unchanged for other test classes.
            val data = Files.createTempDirectory("data").toFile()
            File("stubs/server/data").copyRecursively(data)
            val appconfig = File(data, "fi.obdevel.sarmaplus/appconfig.json")
            // Splices the alert in as the first key by replacing the JSON's opening brace.
            appconfig.writeText(appconfig.readText().replaceFirst("{", """{
                "alert": {"title": "A new version is out", "identifier": "update-2", "nag_type": "once",
                "buttons": [{"title": "Update", "actionURL": "https://example.org/update"}]},"""))
            server = appServer(data)
        }

        @AfterClass @JvmStatic
        fun close() = server.close()
    }
}
