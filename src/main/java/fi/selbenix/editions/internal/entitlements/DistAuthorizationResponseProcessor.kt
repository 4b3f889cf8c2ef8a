/*
 * Hands publisher_data and alert, converted with Gson from their JSON text, to their stores, and
 * analytics_attributes to the handler. Only then is the result decided, from the authorization
 * alone. Each extra is skipped when its key is missing or its store or handler is null, and the
 * stores are updated whatever the result.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.editions.internal.model.AlertConfiguration
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.PublisherData
import fi.selbenix.editions.internal.model.PublisherDataStore
import org.json.JSONObject

/**
 * Hands the extras of an authorization response (publisher data, alert, analytics attributes) to
 * their stores, and judges the response.
 */
internal class DistAuthorizationResponseProcessor(
    sharedPreferences: SharedPreferences,
    private val publisherDataStore: PublisherDataStore?,
    private val issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
    private val analyticsAttributesHandler: ((JSONObject) -> Unit)?
) {
    enum class Result {
        OK,
        BAD_CREDENTIALS,
        NO_AUTHORIZATION,
    }

    /**
     * A response without authorization means bad credentials when credentials were sent.
     */
    fun processResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?): Result {
        // A fresh Gson per call; nothing is kept between responses.
        val gson = Gson()
        response.json.optJSONObject("publisher_data")?.let {
            publisherDataStore?.setPublisherData(gson.fromJson(it.toString(), PublisherData::class.java))
        }
        response.json.optJSONObject("alert")?.let {
            issuesJsonAlertConfigurationStore?.setAlertConfiguration(gson.fromJson(it.toString(), AlertConfiguration::class.java))
        }
        response.json.optJSONObject("analytics_attributes")?.let { analyticsAttributesHandler?.invoke(it) }

        // For example, an authorization that is present gives OK even when didTryAuthentication is
        // true. No authorization with true gives BAD_CREDENTIALS, and no authorization with false
        // or null gives NO_AUTHORIZATION.
        return when {
            response.authorization != null -> Result.OK
            didTryAuthentication == true -> Result.BAD_CREDENTIALS
            else -> Result.NO_AUTHORIZATION
        }
    }
}
