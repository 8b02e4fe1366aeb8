/*
 * Talks to a JSON HTTP API over HTTPS, keeping a cookie jar and a CSRF token for the current
 * server and saving the cookies in the vault under that server's authority. request, upload and
 * download run on the IO dispatcher inside one mutex, so only one of them at a time touches the
 * cookies and token. Each call builds a connection through connection(), which attaches unexpired
 * cookies and, for non-GET methods, the token. decode() then stores any Set-Cookie headers and
 * turns non-2xx statuses into ApiFailure. request() fetches the token on demand, retries once on a
 * CSRF rejection, and resets the token after auth calls.
 */
package com.qualevio.android.data

import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val vault: SessionVault, apiBase: String) {
    private val mutex = Mutex()
    private val cookies = mutableListOf<HttpCookie>()
    private var token = ""
    /**
     * Always an https URL with a host, no user info, query or fragment, and ending in "/api".
     */
    var base = validateBase(apiBase); private set

    init { loadCookies() }

    companion object {
        fun validateBase(value: String): String {
            val normalized = value.trim().trimEnd('/')
            val uri = URI(normalized)
            require(uri.scheme == "https") { "正式版本仅允许HTTPS服务地址" }
            require(!uri.host.isNullOrBlank() && uri.userInfo == null && uri.query == null && uri.fragment == null) { "请输入有效的API地址" }
            return if (normalized.endsWith("/api")) normalized else "$normalized/api"
        }
    }

    private fun loadCookies() {
        // The jar is keyed by authority (host plus any port), so each server keeps its own
        // cookies. Missing or unparsable stored text leaves the jar empty.
        val raw = vault.get("cookies:${URI(base).authority}") ?: return
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return
        (0 until array.length()).forEach { index -> val item = array.getJSONObject(index); cookies += HttpCookie(item.getString("name"), item.getString("value")).apply { path = "/"; secure = item.optBoolean("secure"); maxAge = item.optLong("age", -1) } }
    }

    private fun saveCookies() {
        val array = JSONArray()
        // Expired cookies are dropped before saving. A maxAge of -1 marks a session cookie, which
        // never counts as expired and is kept.
        cookies.filterNot { it.hasExpired() }.forEach { array.put(json("name" to it.name, "value" to it.value, "secure" to it.secure, "age" to it.maxAge)) }
        vault.put("cookies:${URI(base).authority}", array.toString())
    }

    /**
     * The jar and token are cleared before loading, so cookies from the old host are not mixed in.
     */
    fun changeBase(value: String) { base = validateBase(value); cookies.clear(); token = ""; loadCookies() }
    fun clearSession() { cookies.clear(); token = ""; vault.put("cookies:${URI(base).authority}", null) }

    private fun connection(path: String, method: String): HttpURLConnection {
        require(path.startsWith("/") && !path.startsWith("//"))
        return (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 60_000
            // Redirects are not followed, so a 3xx comes back as a status outside 200..299 and
            // decode() throws it as ApiFailure.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-QualeVio-Audience", "learner")
            // Only name=value pairs are sent. Secure cookies are limited to https, which
            // validateBase already requires.
            cookies.filterNot { it.hasExpired() }
                .filter { !it.secure || url.protocol == "https" }
                .joinToString("; ") { "${it.name}=${it.value}" }
                .takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            if (method != "GET") setRequestProperty("X-CSRF-TOKEN", token)
        }
    }

    private fun remember(conn: HttpURLConnection) {
        // Header names are matched case-insensitively. A new cookie replaces any with the same
        // name, and Max-Age 0 just deletes it.
        conn.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values.flatten().forEach { header ->
            runCatching { HttpCookie.parse(header) }.getOrDefault(emptyList()).forEach { cookie -> cookies.removeAll { it.name == cookie.name }; if (cookie.maxAge != 0L) cookies += cookie }
        }
        saveCookies()
    }

    private fun decode(conn: HttpURLConnection): ByteArray {
        // The status is read before remember(), so cookies from error responses are stored too.
        val status = conn.responseCode
        remember(conn)
        // errorStream can be null, and then the body is empty.
        val body = (if (status in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        if (status !in 200..299) {
            // A body that is not a JSON object gives an empty payload, so the failure uses the
            // fallback message, which contains the status.
            val payload = runCatching { JSONObject(body.toString(Charsets.UTF_8)) }.getOrDefault(JSONObject())
            throw ApiFailure(status, payload.text("code"), payload.text("message", "请求失败（$status）"))
        }
        return body
    }

    private fun raw(path: String, method: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): JSONObject {
        val conn = connection(path, method)
        headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
        try {
            body?.let { conn.doOutput = true; conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8"); conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) } }
            val text = decode(conn).toString(Charsets.UTF_8)
            // A blank body gives an empty object, and a top-level array is wrapped: "[1,2]"
            // becomes {"items":[1,2]}.
            return if (text.isBlank()) JSONObject() else if (text.trim().startsWith("[")) json("items" to org.json.JSONArray(text)) else JSONObject(text)
        } finally { conn.disconnect() }
    }

    /**
     * This is a GET, so it needs no token and cannot call itself again.
     */
    private fun csrf() { val response = raw("/auth/csrf", "GET", null); token = response.text("token"); check(token.isNotBlank()) { "安全会话初始化失败" } }

    suspend fun request(path: String, method: String = "GET", body: JSONObject? = null, headers: Map<String, String> = emptyMap()): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (method != "GET" && token.isBlank()) csrf()
            // A missing or stale CSRF token is refreshed once and the request retried; auth changes reset the token.
            try {
                raw(path, method, body, headers)
            } catch (failure: ApiFailure) {
                // Any other failure propagates unchanged. A CSRF 403 gets one fresh token and one
                // retry, and a second failure is thrown.
                if (failure.status != 403 || failure.code !in setOf("CSRF_MISSING", "CSRF_INVALID")) throw failure
                csrf(); raw(path, method, body, headers)
            }.also { if (path in setOf("/auth/login", "/auth/register", "/auth/logout", "/profile/password")) { token = ""; if (path != "/auth/logout" && path != "/profile/password") csrf() } }
        }
    }

    suspend fun upload(path: String, name: String, mime: String, bytes: ByteArray): JSONObject = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The limit is 10,485,760 bytes, checked before any network call.
            require(bytes.size <= 10 * 1024 * 1024) { "文件超过10MB" }
            // Uploads are always POST, so they need a token. Unlike request(), a CSRF rejection
            // here is not retried.
            if (token.isBlank()) csrf()
            val boundary = "qualevio-${UUID.randomUUID()}"
            val conn = connection(path, "POST")
            try {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                conn.outputStream.use { output ->
                    val safe = name.replace(Regex("[\r\n\"]"), "_")
                    output.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$safe\"\r\nContent-Type: $mime\r\n\r\n".toByteArray(Charsets.UTF_8))
                    output.write(bytes)
                    output.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                }
                // The response must be a JSON object, because a blank or array body makes this
                // throw.
                JSONObject(decode(conn).toString(Charsets.UTF_8))
            } finally { conn.disconnect() }
        }
    }

    /**
     * This is a GET, so it sends no token and returns the raw body bytes.
     */
    suspend fun download(path: String): ByteArray = withContext(Dispatchers.IO) { mutex.withLock { val conn = connection(path, "GET"); try { decode(conn) } finally { conn.disconnect() } } }
}
