/*
 * Posts analytics events over HTTP. onEvent checks consent and builds one context map from the
 * default attributes, the event, the session and the app values. It then renders each matching
 * endpoint's template and queues one POST per endpoint. onCreate and startSession fill values that
 * are read at render time, so events before them render those values as null.
 */
package fi.selbenix.common.analytics.http

import android.content.Context
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.util.Date
import java.util.UUID

/**
 * Sends each event to the endpoints of the analytics config that take it, as the endpoint's body
 * template filled in with the event. Values render as JSON: {{event}}, {{attributes}},
 * {{attributes.<name>}}, {{session}}, {{timestamp}}, {{user_agent}}, {{app.id}}, {{app.version}}
 * and the given default attributes. Nothing is sent without privacy policy consent.
 */
class HttpEventLogger(
    private val config: AnalyticsConfig,
    private val defaultAttributes: Map<String, Any?>?,
    private val debugLogging: Boolean,
    private val downloadQueue: IUrlDownloadQueue,
    private val userAgent: String,
    private val privacyPolicyConsentProvider: PrivacyPolicyConsentProvider,
    private val completion: ((event: Event, success: Boolean) -> Unit)?,
) : LibraryEventLogger {

    /**
     * Asked on every event, so withdrawn consent stops sends from the next event on.
     */
    fun interface PrivacyPolicyConsentProvider {
        fun privacyPolicyConsent(): Boolean
    }

    /**
     * Compiled once, on the first event; HTML escaping is off so JSON quotes stay as they are, and
     * a missing or null value prints as null.
     */
    private val templates: Map<AnalyticsConfig.Endpoint, Template> by lazy {
        val compiler = Mustache.compiler().escapeHTML(false).defaultValue("null")
        config.endpoints.associateWith { compiler.compile(it.body) }
    }
    /**
     * Empty until onCreate, so {{app.id}} prints null before then.
     */
    private var app: Map<String, Any?> = emptyMap()
    /**
     * Null outside startSession and endSession, so {{session}} prints null there.
     */
    private var session: String? = null

    fun onCreate(context: Context) {
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        app = mapOf("id" to context.packageName, "version" to versionName)
    }

    override fun startSession() {
        session = UUID.randomUUID().toString()
    }

    override fun endSession() {
        session = null
    }

    override fun onEvent(event: Event) {
        if (!privacyPolicyConsentProvider.privacyPolicyConsent()) {
            return
        }
        // Copied into a map in the SimpleArrayMap's index order.
        val attributes = linkedMapOf<String, Any?>()
        event.attributes?.let { eventAttributes ->
            for (i in 0 until eventAttributes.size()) {
                attributes[eventAttributes.keyAt(i)] = eventAttributes.valueAt(i)
            }
        }
        // The defaults come first and + lets later keys win, so a default attribute named event or
        // session is replaced by the event's own value.
        val context = JsonificatorContext(
            (defaultAttributes ?: emptyMap()) + mapOf(
                "event" to event.name,
                "attributes" to attributes,
                "session" to session,
                "timestamp" to DateFormatProvider.formatRFC3339(Date()),
                "user_agent" to userAgent,
                "app" to app,
            )
        )
        // An endpoint with no event list takes every event; otherwise the name must match exactly.
        config.endpoints.filter { it.events == null || event.name in it.events }.forEach { endpoint ->
            send(event, endpoint, templates.getValue(endpoint).execute(context))
        }
    }

    private fun send(event: Event, endpoint: AnalyticsConfig.Endpoint, body: String) {
        if (debugLogging) {
            Log.debug { "Analytics event ${event.name} to ${endpoint.url}: $body" }
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(endpoint.url)
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = endpoint.contentType ?: "application/json"
        download.bytesToUpload = body.toByteArray(Charsets.UTF_8)
        download.setRequestHeader("User-Agent", userAgent)
        // Runs once per endpoint, so an event sent to two endpoints calls completion twice, once
        // with each result.
        download.listener = object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                if (!success) {
                    Log.warn("Analytics event ${event.name} not sent", e)
                }
                completion?.invoke(event, success)
            }
        }
        downloadQueue.queueDownload(download)
    }
}
