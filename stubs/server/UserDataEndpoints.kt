/*
 * Part of the stand-in for the app's servers (see StubServer): what a user keeps: the reading list, read books and reading positions.
 * A user is the bearer token that a request carries (401 without one); what each user sends is kept in memory and answered from.
 *
 * Lists, the reading list at /readinglist and read books at /readbooks: GET answers {"items": [{"contentGuid", "addedAt"}]}; POST
 * {"edits": [{"contentGuid", "newState": "active"|"removed", "changedAt"}], "currentTime"} applies each edit not older than the
 * book's last change (its time moved by the client clock's offset, from currentTime) and answers the same.
 * Positions, under /positionsync: POST users gives the token's {"user_key"}; POST devices with {"user_key"} a new {"device_key"};
 * POST positions with {"device_key", "content_key", "position", "user_key"} keeps it as that device's position of that content;
 * GET users/<user key>/positions answers {"positions": [{"device_key", "content_key", "position", "updated_at"}]} with an ETag.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Requests are handled under a lock on this object, so the list maps, user keys, device owners and
 * positions change one request at a time; a list answer is built inside the lock and sent through
 * sendListAnswer after it. Position routes work only in order: POST users creates the token's user
 * key, which devices and positions must then repeat, and a position also needs a device registered
 * to that key. A later position for the same device and content replaces the earlier one, and the
 * ETag is the SHA-1 hex of the answer's JSON, so an unchanged set gives 304.
 */
class UserDataEndpoints(private val server: StubServer) : StubServer.Endpoints {
    private class ListEntry(val active: Boolean, val changedAt: Long, val addedAt: Long)

    /** The clients' date format (DateParser.readingListDateFormat). */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSZZZZZ", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
    /** List path to token to guid to entry. */
    private val lists = mapOf(READING_LIST to mutableMapOf<String, MutableMap<String, ListEntry>>(), READ_BOOKS to mutableMapOf())
    private val userKeys = mutableMapOf<String, String>()
    private val deviceUsers = mutableMapOf<String, String>()
    /** User key to "device key content key" to the kept position. */
    private val positions = mutableMapOf<String, MutableMap<String, JsonObject>>()

    override fun handle(exchange: HttpExchange, request: StubServer.Request): Boolean {
        val list = lists[request.path]
        if (list == null && !request.path.startsWith("$POSITION_SYNC/")) return false
        val token = request.headers["authorization"]?.removePrefix("Bearer ")
        if (token != null && list != null) {
            val answer = synchronized(this) { answerList(request, list.getOrPut(token) { mutableMapOf() }) }
            server.sendListAnswer(request) { server.respond(exchange, 200, answer) }
            return true
        }
        synchronized(this) {
            when {
                token == null -> server.respond(exchange, 401)
                else -> answerPositions(exchange, request, token)
            }
        }
        return true
    }

    /** Applies a POST's edits and gives the list as it then stands. */
    private fun answerList(request: StubServer.Request, entries: MutableMap<String, ListEntry>): String {
        if (request.method == "POST") {
            val body = JsonParser.parseString(String(request.body)).asJsonObject
            val offset = System.currentTimeMillis() - dateFormat.parse(body["currentTime"].asString).time
            body["edits"].asJsonArray.map { it.asJsonObject }.forEach { edit ->
                val guid = edit["contentGuid"].asString
                val changedAt = dateFormat.parse(edit["changedAt"].asString).time + offset
                val entry = entries[guid]
                if (entry != null && entry.changedAt > changedAt) return@forEach
                val active = edit["newState"].asString == "active"
                entries[guid] = ListEntry(active, changedAt, if (active && entry?.active == true) entry.addedAt else changedAt)
            }
        }
        val items = JsonArray()
        entries.entries.filter { it.value.active }.sortedBy { it.value.addedAt }.forEach { (guid, entry) ->
            items.add(JsonObject().apply {
                addProperty("contentGuid", guid)
                addProperty("addedAt", dateFormat.format(Date(entry.addedAt)))
            })
        }
        return JsonObject().apply { add("items", items) }.toString()
    }

    private fun answerPositions(exchange: HttpExchange, request: StubServer.Request, token: String) {
        val route = request.method + " " + request.path.removePrefix(POSITION_SYNC)
        val body = if (request.method == "POST" && request.body.isNotEmpty()) JsonParser.parseString(String(request.body)).asJsonObject else null
        val userKey = userKeys[token]
        val readUserKey = Regex("GET /users/([^/]+)/positions").matchEntire(route)?.groupValues?.get(1)
        when {
            route == "POST /users" -> server.respond(exchange, 200, JsonObject().apply {
                addProperty("user_key", userKeys.getOrPut(token) { UUID.randomUUID().toString() })
            }.toString())
            route == "POST /devices" -> if (userKey == null || body?.get("user_key")?.asString != userKey) {
                server.respond(exchange, 403)
            } else {
                val deviceKey = UUID.randomUUID().toString()
                deviceUsers[deviceKey] = userKey
                server.respond(exchange, 200, JsonObject().apply { addProperty("device_key", deviceKey) }.toString())
            }
            route == "POST /positions" -> {
                val deviceKey = body?.get("device_key")?.asString
                if (body == null || userKey == null || body["user_key"]?.asString != userKey || deviceKey == null || deviceUsers[deviceKey] != userKey) {
                    server.respond(exchange, 403)
                } else {
                    positions.getOrPut(userKey) { mutableMapOf() }["$deviceKey ${body["content_key"]}"] = JsonObject().apply {
                        addProperty("device_key", deviceKey)
                        add("content_key", body["content_key"])
                        add("position", body["position"])
                        addProperty("updated_at", dateFormat.format(Date()))
                    }
                    server.respond(exchange, 204)
                }
            }
            readUserKey != null -> if (readUserKey != userKey) {
                server.respond(exchange, 403)
            } else {
                val json = JsonObject().apply {
                    add("positions", JsonArray().apply { positions[userKey]?.values?.forEach { add(it) } })
                }.toString()
                val etag = "\"" + MessageDigest.getInstance("SHA-1").digest(json.toByteArray()).joinToString("") { "%02x".format(it) } + "\""
                exchange.responseHeaders.add("ETag", etag)
                if (request.headers["if-none-match"] == etag) server.respond(exchange, 304) else server.respond(exchange, 200, json)
            }
            else -> server.respond(exchange, 404)
        }
    }

    companion object {
        const val READING_LIST = "/readinglist"
        const val READ_BOOKS = "/readbooks"
        const val POSITION_SYNC = "/positionsync"
    }
}
