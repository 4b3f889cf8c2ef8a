/*
 * Part of the stand-in for the app's servers (see StubServer): sign-in by email. POST
 * emailverify/send with {"email"} keeps a new one-time code for that address and writes it to the
 * server's log (System.out), as the real service would mail it (422 for a malformed address); POST
 * emailverify/verify with {"email", "code"} answers {"token"} once for the kept code (401 for
 * another code). The token is an unsigned JWT whose sub is the address. GET auth/verify with the
 * header X-TOKEN answers a token that it handed out with the user's account (401 with a body for any
 * other token): what data/auth/accounts.json keeps for the address (settings links,
 * alerts), else a plain user, never with a subscription; the account's subaccounts, the first the primary one, each get a
 * token of their own that answers the account without subaccounts. Entitlements to paid files come
 * only from a test's own StubServer.grant.
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class SignInEndpoints(private val server: StubServer) : StubServer.Endpoints {
    private val gson = Gson()
    private val random = SecureRandom()

    /** Address to the code sent to it and not yet used: what the mail would carry. */
    val codes = ConcurrentHashMap<String, String>()
    /** Token handed out to its address (address/nickname for a subaccount). */
    private val tokens = ConcurrentHashMap<String, String>()

    override fun handle(exchange: HttpExchange, request: StubServer.Request): Boolean {
        when ("${request.method} ${request.path}") {
            "POST /emailverify/send" -> {
                val email = body(request, "email")
                if (email == null || !Regex("[^@\\s]+@[^@\\s]+").matches(email)) {
                    server.respond(exchange, 422)
                    return true
                }
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code
                println("StubServer sign-in code for $email: $code")
                server.respond(exchange, 204)
            }
            "POST /emailverify/verify" -> {
                val email = body(request, "email")
                val code = body(request, "code")
                if (email == null || code == null || !codes.remove(email, code)) {
                    server.respond(exchange, 401)
                    return true
                }
                val token = jwt(email)
                tokens[token] = email
                server.respond(exchange, 200, gson.toJson(mapOf("token" to token)))
            }
            "GET /auth/verify" -> {
                val token = request.headers["x-token"]
                if (token == null || !tokens.containsKey(token)) {
                    server.respond(exchange, 401, gson.toJson(mapOf("error" to "unknown token")))
                    return true
                }
                val user = tokens.getValue(token)
                val accounts = File(server.dataDir, "auth/accounts.json").takeIf { it.isFile }
                    ?.let { JsonParser.parseString(it.readText().replace("{base}", server.baseUrl)).asJsonObject }
                val account = accounts?.getAsJsonObject(user.substringBefore('/'))?.deepCopy() ?: JsonObject()
                val nicknames = account.remove("subaccounts")?.asJsonArray?.map { it.asString }.orEmpty()
                account.addProperty("token", token)
                if ('/' !in user) account.add("subaccounts", gson.toJsonTree(nicknames.mapIndexed { index, nickname ->
                    mapOf("nickname" to nickname, "primary" to (index == 0), "token" to token("$user/$nickname"))
                }))
                server.respond(exchange, 200, account.toString())
            }
            else -> return false
        }
        return true
    }

    /** The token kept for a subaccount, or a new one. */
    private fun token(user: String): String =
        tokens.entries.firstOrNull { it.value == user }?.key ?: jwt(user).also { tokens[it] = user }

    private fun body(request: StubServer.Request, name: String): String? =
        runCatching { JsonParser.parseString(String(request.body)).asJsonObject[name]?.asString }.getOrNull()

    /** An unsigned JWT ("alg": "none") with the user as sub and the time it was issued. */
    private fun jwt(user: String): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString(gson.toJson(mapOf("alg" to "none", "typ" to "JWT")).toByteArray())
        val claims = mapOf("sub" to user, "iat" to System.currentTimeMillis() / 1000, "jti" to random.nextLong())
        return header + "." + encoder.encodeToString(gson.toJson(claims).toByteArray()) + "."
    }
}
