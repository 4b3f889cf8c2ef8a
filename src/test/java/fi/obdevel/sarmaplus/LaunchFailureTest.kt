/*
 * Launches the app against a server holding only the app's own folder of the sample data, and
 * checks that the feed ends in FAILED and the error dialog's text shows.
 */
package fi.obdevel.sarmaplus

import fi.selbenix.booklibraryui.ContentFeedState
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.server.StubServer
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(application = SarmaApplication::class)
class LaunchFailureTest {
    @Test
    fun aFeedThatFailsShowsTheErrorDialog() {
        val app = App()
        assertEquals(ContentFeedState.State.FAILED, ContentFeedState.state)
        app.text("The content could not be loaded. Please try again later.")
    }

    companion object {
        private lateinit var server: StubServer

        /** A server with the appconfig and nothing else: the feed it names is not found. */
        @BeforeClass @JvmStatic
        fun serve() {
            val data = Files.createTempDirectory("data").toFile()
            // Copies only the app's folder, at the same relative path, so the appconfig is still
            // found where the app asks for it.
            File("stubs/server/data/fi.obdevel.sarmaplus").copyRecursively(File(data, "fi.obdevel.sarmaplus"))
            server = appServer(data)
        }

        @AfterClass @JvmStatic
        fun close() = server.close()
    }
}
