/*
 * Wraps the app's backend calls. Each public call builds a JSON body and goes through post, which
 * runs on the IO dispatcher and returns Out.Ok or Out.Err instead of throwing. login must succeed
 * first because it saves the app token that activate sends as a bearer. activate saves the license
 * token that verify later sends back, and all of them share state through Store.
 */
package com.tordetra.pro

import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import android.content.Context

/** Talks to the backend. Blocking calls run off the main thread. */
class Api(private val app: Context) {
    /**
     * An Err status of 0 means no HTTP status was obtained.
     */
    sealed interface Out<out T> {
        data class Ok<T>(val data: T) : Out<T>
        data class Err(val message: String, val status: Int) : Out<Nothing>
    }

    private val store = Store(app)
    private val base = BuildConfig.API_BASE.trimEnd('/')

    /** Stable per-install device id, taken from the Android ID when usable, else a random UUID. */
    val fingerprint: String
        get() {
            val existing = store.prefs.getString("fingerprint", null)
            if (existing != null) return existing
            val androidId = runCatching {
                Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            }.getOrNull()
            // An ID counts as usable only when it has at least 8 characters; the first value saved
            // wins on later reads.
            val core = if (androidId != null && androidId.length >= 8) androidId
            else UUID.randomUUID().toString()
            val fp = "pm-$core"
            store.prefs.edit().putString("fingerprint", fp).apply()
            return fp
        }

    val deviceLabel: String
        get() {
            val m = Build.MANUFACTURER
                .replaceFirstChar { it.uppercase() }
            return "$m ${Build.MODEL}"
        }

    private suspend fun post(path: String, body: JSONObject, bearer: String? = null): Out<JSONObject> =
        withContext(Dispatchers.IO) {
            val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 12000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
            }
            try {
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = conn.responseCode
                // Non-2xx replies are read from the error stream so the server's error JSON can
                // reach the user; a null stream gives empty text, which fails parsing and keeps
                // the real status code.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
                val obj = runCatching { JSONObject(text) }.getOrElse {
                    return@withContext Out.Err("Server didn't respond properly", code)
                }
                // A parsed body succeeds only if "ok" is true; for example, HTTP 200 with
                // {"ok":false,"error":"x"} gives Err("x", 200).
                if (obj.optBoolean("ok")) Out.Ok(obj.optJSONObject("data") ?: JSONObject())
                else Out.Err(obj.optString("error", "Something went wrong"), code)
            } catch (_: Exception) {
                // Any exception, including a timeout, ends here with status 0.
                Out.Err("Can't reach the server. Check your internet.", 0)
            } finally {
                conn.disconnect()
            }
        }

    suspend fun signup(email: String, password: String, name: String): Out<JSONObject> =
        post("/api/auth/signup", JSONObject().put("email", email).put("password", password).apply {
            if (name.isNotBlank()) put("name", name)
        })

    suspend fun login(email: String, password: String): Out<JSONObject> {
        val r = post("/api/app/login", JSONObject().put("email", email).put("password", password))
        if (r is Out.Ok) {
            store.appToken = r.data.optString("token")
            // A missing token is stored as an empty string, which activate then treats as logged
            // out.
            store.accountStatus = r.data.optString("status", "pending")
            store.email = email
        }
        return r
    }

    suspend fun activate(key: String = ""): Out<JSONObject> {
        val token = store.appToken
        // No request is sent without an app token; a local 401 error is returned.
        if (token.isBlank()) return Out.Err("Please log in again", 401)
        val body = JSONObject().put("fingerprint", fingerprint).put("label", deviceLabel)
        if (key.isNotBlank()) body.put("licenseKey", key)
        val r = post("/api/app/activate", body, token)
        if (r is Out.Ok) {
            store.licenseToken = r.data.optString("licenseToken")
            // The stored key changes only when one was passed, so keyless activation keeps any
            // earlier key.
            if (key.isNotBlank()) store.licenseKey = key
        }
        return r
    }

    suspend fun verify(): Boolean {
        val lt = store.licenseToken
        if (lt.isBlank()) return false
        val r = post(
            "/api/app/verify",
            JSONObject().put("licenseToken", lt).put("fingerprint", fingerprint)
                .put("designsMade", store.designsMade),
        )
        // Any Err, including a network failure, returns false, so being offline looks the same as
        // an invalid license.
        return r is Out.Ok && r.data.optBoolean("valid")
    }
}
