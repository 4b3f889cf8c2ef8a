/*
 * Wraps a queued in-memory URL download as an RxJava-style Single. The factory holds a function
 * from request to Single, and make builds that function over a download queue: it configures a
 * download from the request, attaches a listener that completes a SingleSubject, then queues the
 * download.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

class URLSingleFactory(
    private val makeMemory: (URLDownloadRequest) -> Single<URLDownloadMemoryResponse>,
) {
    fun makeMemorySingle(request: URLDownloadRequest): Single<URLDownloadMemoryResponse> =
        makeMemory.invoke(request)

    companion object {
        // The subject is returned as soon as the download is queued, so subscribers get a result
        // only when the listener later fires.
        fun make(queue: IUrlDownloadQueue): URLSingleFactory =
            URLSingleFactory(makeMemory = { request ->
                val subject = SingleSubject.create<URLDownloadMemoryResponse>()

                val download: URLDownload = queue.urlDownloadFactory.downloadToMemory(request.url)
                download.setRequestMethod(request.method)
                request.headers?.forEach { (key, value) ->
                    download.setRequestHeader(key, value)
                }
                request.timeoutInMilliseconds?.let {
                    download.setCallTimeout(it)
                }
                download.setListener(object : URLDownload.Listener {
                    // On failure the download's exception is passed on, or a generic one naming
                    // the URL if there is none; the return stops onSuccess from also firing.
                    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                        if (!success) {
                            subject.onError(e ?: Exception("Download failed: " + request.url))
                            return
                        }
                        subject.onSuccess(URLDownloadMemoryResponse.make(download))
                    }
                })
                queue.queueDownload(download)

                subject
            })
    }
}
