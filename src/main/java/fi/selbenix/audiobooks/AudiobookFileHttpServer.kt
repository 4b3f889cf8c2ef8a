/*
 * Serves audiobook files over local HTTP, and the factory hands its port to Audiobook instances.
 * Request paths have the form /<guid>/<path>. The guid picks a book from audiobookLibrary, and the
 * path is matched against that book's latest table of contents. The matched entry is streamed back
 * as a chunked response, with a MIME type taken from the URL extension. Malformed paths get 400
 * and any failed lookup gets 404, both with empty bodies.
 */
package fi.selbenix.audiobooks

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.IHTTPSession
import fi.iki.elonen.NanoHTTPD.Response
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import java.io.IOException
import java.util.Locale

class AudiobookFileHttpServer(
    private val context: Context
) : ResponseProvider {

    private val server: HttpServer = HttpServer(this)
    private val mimeTypeMap: MimeTypeMap

    /**
     * This must be set before requests are handled, since handleRequest reads it without a check.
     */
    lateinit var audiobookLibrary: AudiobookLibrary

    val port: Int
        get() = server.listeningPort

    init {
        mimeTypeMap = MimeTypeMap.getSingleton()
    }

    @Throws(IOException::class)
    fun start() {
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        Log.debug { "Starting server at port $port" }
    }

    fun stop() {
        server.stop()
        Log.debug { "Stopped server at port $port" }
    }

    override fun handleRequest(session: IHTTPSession): Response {
        Log.debug { "Request: ${session.uri}" }
        val uri = session.uri

        // The leading slash makes the first segment empty, so "/abc/x.mp3" splits into three
        // parts, while "/abc" gives two and is rejected.
        val segments = uri.split("/")
        if (segments.size < 3) {
            return badRequestResponse()
        }

        val guid = Guid.newGuid(segments[1]) ?: return notFoundResponse()

        val audiobook = audiobookLibrary.audiobook(guid) ?: return notFoundResponse()
        val toc = audiobook.latestToc ?: return notFoundResponse()

        // The rest of the path is joined again and then percent-encoded, slashes included, so the
        // table of contents is searched with the encoded form.
        val pathInAudiobook = Uri.encode(segments.subList(2, segments.size).joinToString("/"))
        val tocEntry = toc.tocEntryForFilename(pathInAudiobook) ?: return notFoundResponse()

        return NanoHTTPD.newChunkedResponse(
            Response.Status.OK,
            mimeTypeForFile(uri),
            AudiobookFileResponse.fileStreamingInputStream(context, tocEntry)
        )
    }

    private fun badRequestResponse(): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/html", "")

    private fun notFoundResponse(): Response =
        NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/html", "")

    private fun mimeTypeForFile(url: String) = mimeType(url, mimeTypeMap)

    companion object {
        // If the server cannot start, the error is logged and null is returned instead of
        // throwing.
        fun start(context: Context): AudiobookFileHttpServer? {
            return try {
                val server = AudiobookFileHttpServer(context)
                server.start()
                server
            } catch (ex: Exception) {
                Log.error(ex)
                null
            }
        }
    }
}

/**
 * Uses audio/mpeg for mp3 when the platform map has no entry for it. Any other unknown extension,
 * or a URL with no extension, gets application/octet-stream.
 */
fun mimeType(url: String, mimeTypeMap: MimeTypeMap): String {
    MimeTypeMap.getFileExtensionFromUrl(url)
        ?.let { fileExtension ->
            fileExtension.lowercase(Locale.ROOT).let { extension ->
                mimeTypeMap.getMimeTypeFromExtension(extension)?.let { return it }
                if (extension == "mp3") {
                    return "audio/mpeg"
                }
            }
        }
    return "application/octet-stream"
}
