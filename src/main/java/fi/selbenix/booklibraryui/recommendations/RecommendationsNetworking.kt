/*
 * Fetches recommendations by POSTing a request body as JSON to one fixed URL and parsing the reply
 * with Gson. recommendations creates a SingleSubject, asks the token provider for a token, and
 * passes the token and subject to downloadRecommendations, which builds and queues the download.
 * The download's completion listener hands it to processResponse, which completes the subject with
 * the result or an error. The subject is returned immediately, so callers observe the outcome
 * asynchronously.
 */
package fi.selbenix.booklibraryui.recommendations

import com.google.gson.Gson
import fi.selbenix.booklibrary.feed.RecommendationsRequests
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.ContentType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.net.URL
import java.nio.charset.StandardCharsets

class RecommendationsNetworking(
    private val url: URL,
    private val requiresAuthentication: Boolean,
    private val downloadQueue: IUrlDownloadQueue,
    private val downloadFactory: UrlDownloadFactory,
    private val tokenProvider: TokenProvider,
    private val gson: Gson
) {

    fun recommendations(requests: RecommendationsRequests): Single<RecommendationsResponse> {
        val single = SingleSubject.create<RecommendationsResponse>()

        // Fails fast before asking for a token: if authentication is required and no token is
        // held, the subject errors and no network work starts.
        if (requiresAuthentication && !tokenProvider.hasToken) {
            single.onError(Exception("requires authentication and has no token"))
            return single
        }

        tokenProvider.token(
            TokenProvider.RequestReason.NoToken(),
            TokenProvider.TokenRequestTrigger.RECOMMENDATIONS
        ) { token ->
            downloadRecommendations(token, requests, single)
        }

        return single
    }

    private fun downloadRecommendations(
        token: String?,
        requests: RecommendationsRequests,
        single: SingleSubject<RecommendationsResponse>,
    ) {
        // The token callback can still deliver null, so authentication is checked again here;
        // without required authentication, a null token just means no bearer header.
        if (requiresAuthentication && token == null) {
            single.onError(Exception("requires authentication and did not get token"))
            return
        }

        val download = downloadFactory.downloadToMemory(url)
        download.setContentType(ContentType.JSON)
        download.requestMethod = URLDownload.RequestMethod.POST
        token?.let {
            download.setBearerToken(it)
        }
        // The request's body string is sent as UTF-8 bytes, to match the JSON content type set
        // above.
        download.setBytesToUpload(requests.body.toByteArray(StandardCharsets.UTF_8))

        download.setListener(object : URLDownload.Listener {
            override fun onCompletion(download: URLDownload, success: Boolean, e: java.lang.Exception?) {
                processResponse(success, single, download)
            }
        })

        downloadQueue.queueDownload(download)
    }

    private fun processResponse(
        success: Boolean,
        single: SingleSubject<RecommendationsResponse>,
        download: URLDownload,
    ) {
        // Any download failure becomes a generic error; the exception passed to the listener is
        // not forwarded.
        if (!success) {
            single.onError(Exception("network request failed"))
            return
        }

        val response = download.responseAsUTF8String
        if (response == null) {
            single.onError(Exception("no response"))
            return
        }

        // Gson parse errors are caught and delivered through the subject instead of being thrown
        // from the download callback.
        try {
            single.onSuccess(gson.fromJson(response, RecommendationsResponse::class.java))
        } catch (e: Exception) {
            single.onError(e)
        }
    }
}
