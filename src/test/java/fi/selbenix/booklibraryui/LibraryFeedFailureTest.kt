/*
 * Starts the library with an app config URL that points at a server which was created and closed
 * at once. It then checks that the content feed ends FAILED and that no entries exist.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.testing.Library
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LibraryFeedFailureTest {
    @Test
    fun libraryFailsWhenItsServerDoesNotAnswer() {
        Library().use { library ->
            val stopped = StubServer(File("stubs/server/data")).apply { close() }

            library.start(appconfigUrl = stopped.baseUrl + "/{package}/appconfig.json")

            // These asserts run without awaitMain, so they rely on start having already finished
            // the feed attempt.
            assertEquals(ContentFeedState.State.FAILED, ContentFeedState.state)
            assertTrue(library.bookLibrary.allEntries.isEmpty())
        }
    }
}
