/*
 * Runs a download that needs a bearer token and reports the result either as a Kovenant promise or
 * as an RxJava-style Single. Both public entry points wrap their result target in a resolvable
 * adapter and enter the same private chain: ask the token provider for a token, build a fresh
 * download with the supplied factory, attach a listener and queue it. The listener settles the
 * result from the HTTP status. A 403 or any other 4xx except 404 asks the provider for a token
 * once more, with a reason, and retries with a new download; a second denial rejects.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class TokenProviderDownload(private val tokenProvider: TokenProvider, private val downloadQueue: IUrlDownloadQueue) {
  /**
   * Rejection used when the provider returns no token and there is no earlier download failure to
   * report instead.
   */
  object NoTokenException : Exception()
  object UnknownException : Exception()
  object NotFoundException : Exception()

  fun perform(provideDownload: () -> URLDownload, trigger: TokenProvider.TokenRequestTrigger): Promise<URLDownload, Exception> {
    val deferred = deferred<URLDownload, Exception>()
    perform(provideDownload, TokenProvider.RequestReason.NoToken(), trigger, DeferredResolvable(deferred))
    return deferred.promise
  }

  fun performToSingle(provideDownload: () -> URLDownload, trigger: TokenProvider.TokenRequestTrigger): Single<URLDownload> {
    val subject = SingleSubject.create<URLDownload>()
    perform(provideDownload, TokenProvider.RequestReason.NoToken(), trigger, SingleResolvable(subject))
    return subject
  }

  private fun perform(
    provideDownload: () -> URLDownload,
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger,
    resolvable: Resolvable<URLDownload, Exception>,
    exception: Exception? = null,
    didCheckForAccess: Boolean = false
  ) {
    // A null token ends the chain: on a retry it rejects with the failure that caused the retry,
    // otherwise with NoTokenException.
    tokenProvider.token(reason, trigger) { token ->
      if (token != null) {
        perform(provideDownload, trigger, token, resolvable, didCheckForAccess)
      } else {
        resolvable.reject(exception ?: NoTokenException)
      }
    }
  }

  private fun perform(
    provideDownload: () -> URLDownload,
    trigger: TokenProvider.TokenRequestTrigger,
    token: String,
    resolvable: Resolvable<URLDownload, Exception>,
    didCheckForAccess: Boolean
  ) {
    // The factory is called once per attempt, so a retry queues a new download object rather than
    // the finished one.
    val download = provideDownload()
    download.bearerToken = token

    download.listener = object : URLDownload.Listener {
      override fun onCompletion(completedDownload: URLDownload, success: Boolean, exception: Exception?) {
        val failException = exception ?: UnknownException
        // A 4xx also comes as a failure; it is told apart by its status below.
        if (!success && completedDownload.httpStatusCode / 100 != 4) {
          resolvable.reject(failException)
          return
        }
        val httpStatusCode = completedDownload.httpStatusCode

        // Branch order matters: 404 is matched before the general 4xx case. For example, 204
        // resolves, 403 retries with NoEntitlements, 401 retries with NoAccess, 404 rejects with
        // NotFoundException, and a successful 3xx falls through to rejection.
        when {
          httpStatusCode / 100 == 2 -> {
            resolvable.resolve(completedDownload)
          }
          httpStatusCode == 403 -> {
            checkForAccessIfNeeded(provideDownload, TokenProvider.RequestReason.NoEntitlements(), trigger, resolvable, failException, didCheckForAccess)
          }
          httpStatusCode == 404 -> {
            resolvable.reject(NotFoundException)
          }
          httpStatusCode / 100 == 4 -> {
            checkForAccessIfNeeded(provideDownload, TokenProvider.RequestReason.NoAccess, trigger, resolvable, failException, didCheckForAccess)
          }
          else -> {
            resolvable.reject(failException)
          }
        }
      }
    }
    // The listener is attached before the download is queued.
    downloadQueue.queueDownload(download)
  }

  private fun checkForAccessIfNeeded(
    provideDownload: () -> URLDownload,
    requestReason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger,
    resolvable: Resolvable<URLDownload, Exception>,
    exception: Exception,
    didCheckForAccess: Boolean
  ) {
    // Access is requested again only once; later denials are rejected.
    if (!didCheckForAccess) {
      // Passing true makes any later 403 or 4xx reject instead of asking again, and the carried
      // exception becomes the rejection if this new token request yields null.
      perform(provideDownload, requestReason, trigger, resolvable, exception, true)
    } else {
      resolvable.reject(exception)
    }
  }
}
