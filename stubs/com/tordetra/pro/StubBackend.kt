// Stand-in for the app's backend, which can't be had here: a small JDK HttpServer on this machine,
// at BuildConfig.API_BASE. Sign-in is kept for real (accounts, passwords and app tokens, in memory);
// the licence part always refuses: activate fails with an error text and verify never says valid.
package com.tordetra.pro

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object StubBackend {
    private class Account(val password: String, val name: String)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, String>() // app token -> email
    private var server: HttpServer? = null

    /** Starts listening at BuildConfig.API_BASE, once. */
    @Synchronized fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("localhost", URL(BuildConfig.API_BASE).port), 0).apply {
            createContext("/") { ex -> ex.use { answer(it) } }
            start()
        }
    }

    @Synchronized fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(ex: HttpExchange) {
        val body = runCatching { JSONObject(ex.requestBody.reader().readText()) }.getOrElse { JSONObject() }
        val email = body.optString("email").trim()
        val password = body.optString("password")
        val (code, reply) = when (ex.requestURI.path) {
            "/api/auth/signup" -> when {
                email.isBlank() || password.isBlank() -> fail(400, "Email and password are required")
                accounts.putIfAbsent(email, Account(password, body.optString("name"))) != null ->
                    fail(409, "An account with this email already exists")
                else -> ok(JSONObject().put("email", email))
            }
            "/api/app/login" -> if (accounts[email]?.password != password) fail(401, "Wrong email or password") else {
                val token = UUID.randomUUID().toString()
                tokens[token] = email
                // No admin exists here to approve an account.
                ok(JSONObject().put("token", token).put("status", "pending"))
            }
            "/api/app/activate" ->
                if (tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] == null)
                    fail(401, "Session expired, please log in again")
                else fail(403, "No licence has been granted to this account")
            "/api/app/verify" -> ok(JSONObject().put("valid", false))
            else -> fail(404, "Not found")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun ok(data: JSONObject) = 200 to JSONObject().put("ok", true).put("data", data)
    private fun fail(code: Int, error: String) = code to JSONObject().put("ok", false).put("error", error)
}
