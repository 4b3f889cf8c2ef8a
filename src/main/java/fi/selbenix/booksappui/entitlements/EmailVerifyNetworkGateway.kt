/*
 * Talks to an email verification service in two steps. sendEmail posts an address, then sendCode
 * posts the address with the user's code and yields a token. Both build their endpoint from a
 * prefix URL that setPrefixUrl must set first, queue a JSON POST on the shared networking object,
 * and return a Kovenant promise. Each download listener maps HTTP results to ErrorType values, so
 * callers see Unit or a token on success and an EntitlementsException otherwise.
 */
package fi.selbenix.booksappui.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import java.nio.charset.Charset
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import org.json.JSONObject

class EmailVerifyNetworkGateway(private val appdataNetworking: IAppdataNetworking) {

    /**
     * Stays null until setPrefixUrl is called. While it is null, both request methods reject at
     * once with OTHER and send nothing.
     */
    private var emailVerifyPrefixUrl: URL? = null

    private val sendUrl: URL?
        get() = emailVerifyPrefixUrl?.emailVerifyUrl("send")

    private val verifyUrl: URL?
        get() = emailVerifyPrefixUrl?.emailVerifyUrl("verify")

    fun setPrefixUrl(url: URL) {
        emailVerifyPrefixUrl = url
    }

    fun sendEmail(email: String): Promise<Unit, Exception> {
        val deferred = deferred<Unit, Exception>()
        sendUrl?.let {
            val download = appdataNetworking.downloadToMemory(it)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.bytesToUpload = email.emailRequestBody().toByteArray(Charset.forName("UTF-8"))
            download.contentType = "application/json"
            download.listener = object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A failed transfer maps to NETWORK before any status code is looked at. A 4xx
                    // also comes as a failure; it is told apart by its status below.
                    if (!success && download.httpStatusCode / 100 != 4) {
                        deferred.reject(EntitlementsException(ErrorType.NETWORK))
                    } else if (download.httpStatusCode / 100 == 2) {
                        deferred.resolve(Unit)
                    } else if (download.httpStatusCode == 402) {
                        deferred.reject(EntitlementsException(ErrorType.NO_ACCOUNT_FOUND))
                    } else if (download.httpStatusCode == 422) {
                        deferred.reject(EntitlementsException(ErrorType.INVALID_EMAIL))
                    } else {
                        deferred.reject(EntitlementsException(ErrorType.OTHER))
                    }
                }
            }
            appdataNetworking.queueDownload(download)
        } ?: kotlin.run {
            // The returned promise is then already rejected when the caller gets it.
            deferred.reject(EntitlementsException(ErrorType.OTHER))
        }
        return deferred.promise
    }

    fun sendCode(email: String, code: String): Promise<String, Exception> {
        val deferred = deferred<String, Exception>()
        verifyUrl?.let {
            val download = appdataNetworking.downloadToMemory(it)
            download.requestMethod = URLDownload.RequestMethod.POST
            download.bytesToUpload = verifyRequestBody(email, code).toByteArray(Charset.forName("UTF-8"))
            download.contentType = "application/json"
            download.listener = object : URLDownload.Listener {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (!success && download.httpStatusCode / 100 != 4) {
                        deferred.reject(EntitlementsException(ErrorType.NETWORK))
                    } else if (download.httpStatusCode / 100 == 2) {
                        // A 2xx body must be JSON holding a token string; a missing body, a
                        // missing key or unparsable JSON all end as PARSE_ERROR.
                        parseToken(download.responseAsUTF8String)?.let { token ->
                            deferred.resolve(token)
                        } ?: kotlin.run {
                            deferred.reject(EntitlementsException(ErrorType.PARSE_ERROR))
                        }
                    } else if (download.httpStatusCode == 402) {
                        deferred.reject(EntitlementsException(ErrorType.NO_ACCOUNT_FOUND))
                    } else if (download.httpStatusCode / 100 == 4) {
                        deferred.reject(EntitlementsException(ErrorType.INVALID_CODE))
                    } else {
                        deferred.reject(EntitlementsException(ErrorType.OTHER))
                    }
                }
            }
            appdataNetworking.queueDownload(download)
        } ?: kotlin.run {
            deferred.reject(EntitlementsException(ErrorType.OTHER))
        }
        return deferred.promise
    }

    /**
     * Adds the suffix as one more path segment, so a prefix path a/b becomes a/b/send, and the
     * rest of the prefix is kept as it is.
     */
    private fun URL.emailVerifyUrl(suffix: String): URL {
        val uri = Uri.parse(toString()).buildUpon().appendPath(suffix).build()
        return URL(uri.toString())
    }

    /**
     * JSONObject escapes the address, so any characters in it are sent as a valid JSON string.
     */
    private fun String.emailRequestBody(): String {
        val content = JSONObject()
        content.put("email", this)
        return content.toString()
    }

    private fun verifyRequestBody(email: String, code: String): String {
        val content = JSONObject()
        content.put("email", email)
        content.put("code", code)
        return content.toString()
    }

    private fun parseToken(jsonResponse: String?): String? {
        jsonResponse ?: return null

        return try {
            val response = JSONObject(jsonResponse)
            // Android's optString returns the given fallback, here null, when the key is absent.
            return response.optString("token", null)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}
