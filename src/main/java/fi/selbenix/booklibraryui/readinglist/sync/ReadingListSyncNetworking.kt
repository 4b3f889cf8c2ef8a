/*
 * Sends pending reading-list edits to the server, or only fetches the list when there are none,
 * and delivers the parsed reply as a Single. A private Gson copy gets adapters for NewState and
 * Date so that edit payloads serialize in the reading-list format. The request is built inside a
 * block handed to TokenProviderDownload, which performs it with the token provider and the
 * download queue. Success and failure callbacks run on the UI side and complete a SingleSubject
 * that the caller receives right away.
 */
package fi.selbenix.booklibraryui.readinglist.sync

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.net.URL
import java.util.Date
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

class ReadingListSyncNetworking(
    private val url: URL,
    private val downloadFactory: UrlDownloadFactory,
    tokenProvider: TokenProvider,
    private val tokenProviderRequestTrigger: TokenProvider.TokenRequestTrigger,
    downloadQueue: IUrlDownloadQueue,
    gson: Gson,
) {
    private val tokenProviderDownload: TokenProviderDownload
    private val gson: Gson

    init {
        // newBuilder keeps the injected Gson's settings and adds these adapters without changing
        // the caller's instance.
        this.gson = gson.newBuilder().apply {
            registerTypeAdapter(ReadingListEdit.NewState::class.java, NewStateParser())
            registerTypeAdapter(Date::class.java, ReadingListSyncDateSerializer())
        }.create()
        this.tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    }

    fun update(identifiedEdits: List<IdentifiedReadingListEdit>): Single<ReadingListResponse> {
        val singleSubject = SingleSubject.create<ReadingListResponse>()
        // The download is passed as a factory rather than as a built object, so
        // TokenProviderDownload creates the request itself when it performs it.
        val urlDownloadBlock = fun (): URLDownload {
            return downloadFactory.downloadToMemory(url).apply {
                // Pending edits are posted; without edits the current list is only fetched
                requestMethod = if (identifiedEdits.isEmpty()) URLDownload.RequestMethod.GET else URLDownload.RequestMethod.POST
                setContentType("application/json")
                if (identifiedEdits.isNotEmpty()) {
                    val readingListEdits = ReadingListEdits(
                        edits = identifiedEdits.map { identifiedEdit -> identifiedEdit.edit },
                        currentTime = Date(),
                    )
                    // If serialization throws, the warning is logged and no body is attached, so
                    // the POST goes out without edits.
                    val json = try {
                        gson.toJson(readingListEdits)
                    } catch (e: Exception) {
                        Log.warn(e)
                        null
                    }
                    json?.toByteArray(Charsets.UTF_8)?.let { bytes ->
                        setBytesToUpload(bytes)
                    }
                }
            }
        }

        tokenProviderDownload.perform(urlDownloadBlock, tokenProviderRequestTrigger).successUi { download: URLDownload ->
            try {
                val readingListResponse = gson.fromJson(download.responseAsUTF8String, ReadingListResponse::class.java)
                singleSubject.onSuccess(readingListResponse)
            } catch (e: Exception) {
                Log.warn(e)
                singleSubject.onError(Exception("parsing json failed"))
            }
        }.failUi {
            singleSubject.onError(Exception("network request failed"))
        }

        return singleSubject
    }
}
