/*
 * Wraps the position-sync server calls as reducer Effects that send PositionSyncCommand values
 * back to a consumer. Each public method builds an Rx Single or Completable in a private helper,
 * which serializes the request with the customized Gson, runs the download through
 * TokenProviderDownload and parses the UTF-8 response. Success becomes an update command and
 * failure becomes ReportError. The baseURL property reads and writes the wrapped
 * NetworkingDownloadFactory, so setting it changes the target of later requests.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.booklibraryui.TokenProviderDownload
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.DateParser
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Completable
import fi.selbenix.rxjava.Single
import java.net.URL
import java.util.Date

class PositionSyncNetworking(
    baseURL: URL,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    gson: Gson,
    tokenProvider: TokenProvider) {

    private val downloadFactory: NetworkingDownloadFactory
    private val gson: Gson
    private val tokenProviderDownload: TokenProviderDownload

    var baseURL: URL
        get() {
            return downloadFactory.baseURL
        }
        set(value) {
            downloadFactory.baseURL = value
        }

    init {
        this.downloadFactory = NetworkingDownloadFactory(baseURL, downloadFactory)
        // newBuilder starts from the passed Gson's configuration and adds the Date and MediaType
        // adapters, which then apply to both request and response bodies here.
        this.gson = gson.newBuilder().apply {
            registerTypeAdapter(Date::class.java, DateParser())
            registerTypeAdapter(MediaType::class.java, MediaTypeSerialization())
        }.create()
        this.tokenProviderDownload = TokenProviderDownload(tokenProvider, downloadQueue)
    }

    fun registerUser(): Effect<PositionSyncCommand> {
        return Effect { consumer ->
            registerUserSingle().subscribeBy(
                { consumer(ReportError(it)) },
                { consumer(UpdateUser(it.userKey)) })
        }
    }

    fun registerDevice(userKey: String): Effect<PositionSyncCommand> {
        return Effect { consumer ->
            registerDeviceSingle(DeviceRegistrationRequest(userKey = userKey)).subscribeBy(
                { consumer(ReportError(it)) },
                { consumer(UpdateDevice(it.deviceKey)) })
        }
    }

    /**
     * The etag from the response is kept with the positions in ServerState, so a later call can
     * pass it back in.
     */
    fun readFromServer(userKey: String, etag: String?): Effect<PositionSyncCommand> {
        return Effect { consumer ->
            readPositionsSingle(userKey, etag).subscribeBy(
                { consumer(ReportError(it)) },
                { consumer(UpdateWithServerState(ServerState(it.contentPositions, it.etag))) })
        }
    }

    fun uploadPositions(positions: List<UploadablePosition>): Effect<PositionSyncCommand> {
        return Effect { consumer ->
            val uploads = positions.map { uploadPositionCompletable(it) }
            // Both outcomes send ReadFromServer to refresh local state. Only a successful merge
            // sends ClearUploadList, so after a failed upload the pending positions are not
            // cleared.
            Completable.merge(uploads).subscribeBy(
                    {
                        consumer(ReportError(it))
                        consumer(ReadFromServer)
                    },
                    {
                        consumer(ClearUploadList)
                        consumer(ReadFromServer)
                    })
        }
    }

    private fun registerUserSingle(): Single<UserRegistrationResponse> {
        return download { downloadFactory.registerUser() }.map { gson.fromJson(it.responseAsUTF8String, UserRegistrationResponse::class.java) }
    }

    private fun registerDeviceSingle(request: DeviceRegistrationRequest): Single<DeviceRegistrationResponse> {
        val deviceRequestJson: String
        // A serialization failure is returned as Single.error rather than thrown, so it reaches
        // the caller's error branch and becomes ReportError like a network failure.
        try {
            deviceRequestJson = gson.toJson(request)
        } catch (e: Exception) {
            Log.warn(e)
            return Single.error(e)
        }

        return download { downloadFactory.registerDevice(deviceRequestJson) }.map { gson.fromJson(it.responseAsUTF8String, DeviceRegistrationResponse::class.java) }
    }

    private fun readPositionsSingle(userKey: String, etag: String?): Single<ContentPositionsResponse> {
        // The body is parsed into ContentPositions, and the etag is taken from the download itself
        // rather than from the JSON.
        return download { downloadFactory.remotePositions(userKey, etag) }.map { ContentPositionsResponse(gson.fromJson(it.responseAsUTF8String, ContentPositions::class.java), it.etag) }
    }

    private fun uploadPositionCompletable(position: UploadablePosition): Completable {
        val positionJson: String
        try {
            positionJson = gson.toJson(position)
        } catch (e: Exception) {
            Log.warn(e)
            return Completable.error(e)
        }
        // ignoreElement drops the response, so the caller sees only success or failure.
        return download { downloadFactory.uploadPosition(positionJson) }.ignoreElement()
    }

    /**
     * Every request here uses the same READING_POSITION_OPERATION trigger. The closure is passed
     * unevaluated, so TokenProviderDownload decides when the URLDownload is built.
     */
    private fun download(closure: (() -> URLDownload)): Single<URLDownload> {
        return tokenProviderDownload.performToSingle(closure, TokenProvider.TokenRequestTrigger.READING_POSITION_OPERATION)
    }

}
