/*
 * Stand-in for the app's servers, on loopback. It serves the files under its data folder: a .json
 * file has {base} replaced by the server's own address, every answer carries an ETag and a
 * matching If-None-Match gets 304, and a Range request gets 206 with that part. Every request is
 * kept, so what the app sent (analytics events, uploads) can be read back. A folder is served by
 * its index.json. Entitlements: a file under a folder named paid is served, at its parent's path or
 * its own, only once grant() named it (403 before), and {granted} in a .json file lists the names
 * granted.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.Executors

class StubServer(val dataDir: File, port: Int = 0) : Closeable {

    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)

    /** One area of the server's own answers; handle is false for a request that it doesn't take. */
    interface Endpoints {
        fun handle(exchange: HttpExchange, request: Request): Boolean
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    private val granted: MutableSet<String> = Collections.synchronizedSet(linkedSetOf())
    val endpoints: List<Endpoints> = listOf(LibraryEndpoints(this), UserDataEndpoints(this), SignInEndpoints(this))

    val baseUrl: String
        get() = "http://localhost:${server.address.port}"

    init {
        server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "StubServer").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The requests received so far, oldest first. */
    fun requests(): List<Request> = synchronized(requests) { requests.toList() }

    /** Sends the answer to a list request (UserDataEndpoints), outside the server's locks; a test's own hook may hold it back. */
    @Volatile var sendListAnswer: (request: Request, send: () -> Unit) -> Unit = { _, send -> send() }

    /** Grants the entitlement to the paid files named name (without extension); a test's own call. */
    fun grant(name: String) {
        granted += name
    }

    /** Whether a test's own grant() named name. */
    fun isGranted(name: String): Boolean = name in granted

    /** Answers with status and, when given, a JSON body. */
    fun respond(exchange: HttpExchange, status: Int, json: String? = null) {
        val bytes = json?.toByteArray()
        if (bytes != null) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { exchange.responseBody.write(it) }
    }

    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val headers = exchange.requestHeaders.entries.associate { (key, values) -> key.lowercase() to values.first() }
        val request = Request(exchange.requestMethod, path, headers, exchange.requestBody.readBytes())
        requests += request
        if (endpoints.any { it.handle(exchange, request) }) return
        if (exchange.requestMethod == "POST") {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        var file = File(dataDir, path.removePrefix("/")).canonicalFile
        if (file.isDirectory) file = File(file, "index.json")
        val throughPaid = file.relativeTo(dataDir.canonicalFile).invariantSeparatorsPath.split('/').dropLast(1).contains("paid")
        if (throughPaid && file.nameWithoutExtension !in granted) {
            exchange.sendResponseHeaders(403, -1)
            return
        }
        val paidFile = File(file.parentFile, "paid/" + file.name)
        if (!file.isFile && paidFile.isFile) {
            if (file.nameWithoutExtension !in granted) {
                exchange.sendResponseHeaders(403, -1)
                return
            }
            file = paidFile
        }
        if (!file.path.startsWith(dataDir.canonicalPath) || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val content = if (file.extension == "json") file.readText().replace("{base}", baseUrl)
            .replace("{granted}", synchronized(granted) { granted.joinToString(",") { "\"$it\"" } }).toByteArray() else file.readBytes()
        val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(content).joinToString("") { "%02x".format(it) } + "\""
        exchange.responseHeaders.add("ETag", etag)
        exchange.responseHeaders.add("Content-Type", if (file.extension == "json") "application/json" else "application/octet-stream")
        if (headers["if-none-match"] == etag) {
            exchange.sendResponseHeaders(304, -1)
            return
        }
        val range = headers["range"]?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toInt() }
        if (range != null && range < content.size) {
            exchange.responseHeaders.add("Content-Range", "bytes $range-${content.size - 1}/${content.size}")
            exchange.sendResponseHeaders(206, (content.size - range).toLong())
            exchange.responseBody.write(content, range, content.size - range)
        } else {
            exchange.sendResponseHeaders(200, content.size.toLong())
            exchange.responseBody.write(content)
        }
    }
}
