/*
 * Posts a user's rating as a JSON body to a URL made by appending the guid as a path segment to
 * the prefix stored by `setPrefixUrl`. The request is built inside a lambda that is handed to
 * `TokenProviderDownload.perform` together with a ratings-post trigger. The outcome of that call
 * is copied onto a `Unit`/`Unit` deferred, which is resolved or rejected on the UI thread. Because
 * the URL is read from `prefixUrl` when the lambda runs, the prefix needs to be set before
 * `sendRating` is used.
 */
package fi.selbenix.booklibraryui.ratings

import android.net.Uri
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Guid
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred
import nl.komponents.kovenant.reject
import nl.komponents.kovenant.resolve
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import org.json.JSONObject

class RatingUpload(private val downloadFactory: UrlDownloadFactory, downloadQueue: IUrlDownloadQueue, tokenProvider: TokenProvider) {

  private var prefixUrl: URL? = null

  private val tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)

  /**
   * Sets the prefix for the URL, e.g. https://www.example.com/ratings/post/
   * and used together with the guid like https://www.example.com/ratings/post/1553b02e-5cc2-4d2b-b409-0f8af4d85910
   */
  fun setPrefixUrl(prefixUrl: URL) {
    this.prefixUrl = prefixUrl
  }

  /**
   * Posts the rating for the given guid
   */
  fun sendRating(guid: Guid, rating: Int): Promise<Unit, Unit> {
    val deferredResult = deferred<Unit, Unit>()

    // Nothing is built until `perform` invokes this lambda, so `prefixUrl` is read at that moment.
    val prepareDownload = {
      val url = Uri.parse(prefixUrl.toString()).buildUpon().appendPath(guid.toString()).build()
      val download = downloadFactory.downloadToMemory(URL(url.toString()))
      download.requestMethod = URLDownload.RequestMethod.POST
      download.contentType = "application/json"
      val data = try {
        // For a rating of 4, the body is `{"rating":4}`.
        JSONObject().put("rating", rating)
      } catch (ignored: Exception) {
        null
      }.toString().toByteArray()
      download.bytesToUpload = data
      download
    }

    tokenProviderDownload.perform(prepareDownload, TokenProvider.TokenRequestTrigger.USER_RATINGS_POST).successUi {
      deferredResult.resolve()
    }.failUi {
      deferredResult.reject()
    }

    // Returned at once; it settles only when the token-backed download finishes.
    return deferredResult.promise
  }
}
