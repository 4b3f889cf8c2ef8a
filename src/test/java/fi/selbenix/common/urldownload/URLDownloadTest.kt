/*
 * Runs URLDownload and URLDownloadQueue against a local StubServer that serves stubs/server/data
 * and records each request it receives. run() installs a completion listener, queues the download
 * and spins the main looper until onCompletion has fired. Tests check the outcome together with
 * the recorded method, headers and body. Each test gets a fresh server and queue, and the server
 * is closed afterwards.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.testing.awaitMain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class URLDownloadTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val server = StubServer(File("stubs/server/data"))
    private val queue = URLDownloadQueue("test", RuntimeEnvironment.getApplication())
    private val appconfigUrl = URL(server.baseUrl + "/fi.obdevel.sarmaplus/appconfig.json")
    /**
     * The server replaces {base} in this file with its own base URL. The expected bytes therefore
     * make the same replacement before comparing.
     */
    private val appconfig: ByteArray =
        File("stubs/server/data/fi.obdevel.sarmaplus/appconfig.json").readText().replace("{base}", server.baseUrl).toByteArray()

    @After
    fun tearDown() = server.close()

    private class Result(val success: Boolean, val error: Exception?)

    private fun run(download: URLDownload): Result {
        var result: Result? = null
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                result = Result(success, e)
            }
        }
        queue.queueDownload(download)
        // Completion arrives asynchronously, so the main looper is idled until the listener has
        // stored a result.
        awaitMain { result != null }
        return result!!
    }

    @Test
    fun downloadsToMemoryAndToFile() {
        val memory = queue.urlDownloadFactory.downloadToMemory(appconfigUrl)
        assertTrue(run(memory).success)
        assertEquals(200, memory.httpStatusCode)
        assertArrayEquals(appconfig, memory.downloadedBytes)
        assertNotNull(memory.etag)

        // The "nested" directory does not exist yet; the download to file creates it.
        val file = File(folder.root, "nested/appconfig.json")
        val toFile = queue.urlDownloadFactory.downloadToFile(appconfigUrl, file)
        assertTrue(run(toFile).success)
        assertArrayEquals(appconfig, file.readBytes())
        assertEquals(appconfig.size.toLong(), toFile.receivedTotalLength)
        // A download to file keeps nothing in memory: downloadedBytes stays empty.
        assertEquals(0, toFile.downloadedBytes.size)
    }

    @Test
    fun resumesAPartlyDownloadedFile() {
        val file = folder.newFile("part")
        // Ten bytes are already on disk, so the download asks for "bytes=10-" and gets 206. It
        // appends the rest, and receivedResponseLength is the size minus 10, while
        // expectedTotalContentLength is the full size.
        file.writeBytes(appconfig.copyOf(10))
        val download = URLDownload(appconfigUrl, file)

        assertTrue(run(download).success)

        assertEquals(206, download.httpStatusCode)
        // Header names are looked up in lower case in the server's record.
        assertEquals("bytes=10-", server.requests().last().headers["range"])
        assertArrayEquals(appconfig, file.readBytes())
        assertEquals(appconfig.size.toLong(), download.expectedTotalContentLength)
        assertEquals(appconfig.size - 10L, download.receivedResponseLength)
    }

    @Test
    fun postsItsBodyWithHeaders() {
        val download = URLDownload(URL(server.baseUrl + "/upload"))
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"
        download.bytesToUpload = "{\"a\":1}".toByteArray()
        download.bearerToken = "token"
        download.setRequestHeader("X-Removed", "x")
        // Setting a header to null removes the value set just before, so the request carries no
        // X-Removed.
        download.setRequestHeader("X-Removed", null)

        assertTrue(run(download).success)

        val request = server.requests().last()
        assertEquals("POST", request.method)
        assertEquals("{\"a\":1}", String(request.body))
        assertEquals("application/json", request.headers["content-type"])
        assertEquals("Bearer token", request.headers["authorization"])
        assertFalse(request.headers.containsKey("x-removed"))
    }

    @Test
    fun failsOnAnErrorStatusAndOnANetworkFailure() {
        val missing = URLDownload(URL(server.baseUrl + "/missing"))
        val notFound = run(missing)
        assertFalse(notFound.success)
        assertNotNull(notFound.error)
        assertEquals(404, missing.httpStatusCode)

        // The port is reused after the server closes, so the connection is refused. maxRetryCount
        // 1 keeps the retries few before the IOException is reported.
        val port = server.baseUrl.substringAfterLast(':')
        server.close()
        val unreachable = URLDownload(URL("http://localhost:$port/x"))
        unreachable.maxRetryCount = 1
        val refused = run(unreachable)
        assertFalse(refused.success)
        assertTrue(refused.error is java.io.IOException)
    }

    @Test
    fun queueRunsOneDownloadAtATimeInOrder() {
        // With a single slot, each download starts only after the previous one has completed, in
        // queueing order, as the six events show.
        queue.maxConcurrentDownloads = 1
        val events = mutableListOf<String>()
        val downloads = (1..3).map { index ->
            URLDownload(appconfigUrl).apply {
                listener = object : URLDownload.Listener {
                    override fun onStart(download: URLDownload) {
                        events += "start $index"
                    }

                    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                        events += "end $index"
                    }
                }
            }
        }
        downloads.forEach { queue.queueDownload(it) }
        awaitMain { events.size == 6 }

        assertEquals(listOf("start 1", "end 1", "start 2", "end 2", "start 3", "end 3"), events)
    }
}
