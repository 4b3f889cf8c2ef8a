/*
 * Sends analytics events through HttpEventLogger to the stub server. It uses the analytics
 * settings of an appconfig file whose {base} placeholder is replaced with the server's URL.
 * Consent comes from a local variable through the consent provider, so it can change between
 * events. The completion callback records each sent event's name and success, and the assertions
 * wait on that record.
 */
package fi.selbenix.common.analytics.http

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.Appconfig
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.testing.awaitMain
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HttpEventLoggerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sendsEventsThroughTheConfiguredTemplateOnlyWithConsent() {
        StubServer(File("stubs/server/data")).use { server ->
            val appconfigJson = File("stubs/server/data/fi.obdevel.sarmaplus/appconfig.json").readText().replace("{base}", server.baseUrl)
            val config = GsonProvider.defaultGson.fromJson(appconfigJson, Appconfig::class.java).analyticsConfig!!
            val queue = URLDownloadQueue("analytics", context)
            val sent = mutableListOf<Pair<String, Boolean>>()
            var consent = false
            val logger = HttpEventLogger(config, null, true, queue, "agent/1", HttpEventLogger.PrivacyPolicyConsentProvider { consent }, { event, success -> sent += event.name to success })
            logger.onCreate(context)
            logger.startSession()

            // Logged while consent is false, this event never reaches the callback or the server,
            // which sees a single request.
            logger.onEvent(Event.create("refused"))
            consent = true
            // The quoted title, the integer and the list are checked to arrive in the JSON body
            // with those types and values.
            logger.onEvent(Event.create("book opened").apply {
                setAttribute("BookTitle", "A \"quoted\" title")
                setAttribute("BookCurrentPage", 3)
                setAttribute("BookCategories", listOf("a", "b"))
            })
            awaitMain { sent.isNotEmpty() }

            assertEquals(listOf("book opened" to true), sent)
            val request = server.requests().single()
            assertEquals("/analytics", request.path)
            assertEquals("agent/1", request.headers["user-agent"])
            val body = JSONObject(String(request.body))
            assertEquals("book opened", body.getString("event"))
            assertEquals(context.packageName, body.getString("app"))
            assertNotEquals(JSONObject.NULL, body.get("session"))
            val attributes = body.getJSONObject("attributes")
            assertEquals("A \"quoted\" title", attributes.getString("BookTitle"))
            assertEquals(3, attributes.getInt("BookCurrentPage"))
            assertEquals("b", attributes.getJSONArray("BookCategories").getString(1))

            logger.endSession()
            // After endSession an event is still sent, with session set to JSON null.
            logger.onEvent(Event.create("after"))
            awaitMain { sent.size == 2 }
            assertEquals(JSONObject.NULL, JSONObject(String(server.requests()[1].body)).get("session"))
        }
    }
}
