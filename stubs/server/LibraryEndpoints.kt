/*
 * Part of the stand-in for the app's servers (see StubServer): the library: book access, ratings
 * and recommendations. The feed (content/feed.json), download info (books/ and albums/<guid>.json,
 * paid ones under paid/) and metadata (books/ and albums/metadata/<guid>.json) are static files.
 * The user is the bearer token.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class LibraryEndpoints(private val server: StubServer) : StubServer.Endpoints {
    private val gson = Gson()

    /** Posted ratings: user, then book guid, to the rating. */
    private val ratings = ConcurrentHashMap<String, MutableMap<String, Int>>()

    override fun handle(exchange: HttpExchange, request: StubServer.Request): Boolean {
        val parts = request.path.trim('/').split('/')
        val user = request.headers["authorization"]?.removePrefix("Bearer ")
        val summaries = ratings.values.flatMap { it.entries }.groupBy({ it.key }, { it.value })
        // GET access/books/<guid>, access/albums/<guid>: 200 when the user may open it.
        if (parts.size == 3 && parts[0] == "access") {
            val book = feedBooks().find { it["guid"].asString.equals(parts[2], true) }
            server.respond(exchange, when {
                book == null -> 404
                book["is_freely_available"]?.asBoolean == true -> 200
                user == null -> 401
                server.isGranted(parts[2]) -> 200
                else -> 403
            })
            return true
        }
        // GET ratings/summaries: {"summaries": {guid: {"count", "mean"}}} over every user.
        if (request.path == "/ratings/summaries") {
            val json = summaries.mapValues { (_, values) -> mapOf("count" to values.size, "mean" to values.average()) }
            server.respond(exchange, 200, gson.toJson(mapOf("summaries" to json)))
            return true
        }
        if (parts[0] != "ratings" && request.path != "/recommendations") return false
        if (user == null) {
            server.respond(exchange, 401)
            return true
        }
        when {
            // GET ratings/by-user: {"ratings": {guid: rating}} of this user.
            request.path == "/ratings/by-user" -> server.respond(exchange, 200, gson.toJson(mapOf("ratings" to ratings[user].orEmpty())))
            // POST ratings/<guid> {"rating": n}: kept as this user's rating.
            parts.size == 2 && request.method == "POST" -> {
                val rating = body(request)["rating"]?.asInt
                if (rating != null) ratings.getOrPut(user) { ConcurrentHashMap() }[parts[1].lowercase()] = rating
                server.respond(exchange, if (rating != null) 204 else 400)
            }
            // POST recommendations with a feed member's request {"title", "category"?, "limit"?}:
            // the feed's books of that category that this user has not rated, best rated first.
            request.path == "/recommendations" && request.method == "POST" -> {
                val query = body(request)
                val rated = ratings[user].orEmpty()
                val guids = feedBooks()
                    .filter { query["category"] == null || it["extra"]?.asJsonObject?.get("category") == query["category"] }
                    .map { it["guid"].asString.lowercase() }
                    .filter { it !in rated }
                    .sortedByDescending { summaries[it]?.average() ?: 0.0 }
                    .take(query["limit"]?.asInt ?: Int.MAX_VALUE)
                val result = mapOf("title" to query["title"]?.asString, "recommendations" to guids)
                server.respond(exchange, 200, gson.toJson(mapOf("results" to listOf(result))))
            }
            else -> server.respond(exchange, 404)
        }
        return true
    }

    private fun body(request: StubServer.Request): JsonObject = JsonParser.parseString(String(request.body)).asJsonObject

    /** The feed's books and albums. */
    private fun feedBooks(): List<JsonObject> {
        val data = JsonParser.parseString(File(server.dataDir, "content/feed.json").readText()).asJsonObject["data"].asJsonObject
        return listOf("books", "albums").flatMap { key -> data[key]?.asJsonArray?.map { it.asJsonObject }.orEmpty() }
    }
}
