/*
 * Checks the account rules and the transport the app leans on, without the UI. Rules and
 * ApiClient.validateBase are tested as plain calls. ApiClient and ClosureTransport are tested
 * against an HTTPS server on an ephemeral port, which logs each request into seen and answers from
 * per-path queues that answer fills. Each test scripts its replies first, then calls, then
 * compares seen, so the order of requests is asserted as well.
 */
package com.qualevio.android

import androidx.test.core.app.ApplicationProvider
import com.qualevio.android.data.ApiClient
import com.qualevio.android.data.ApiFailure
import com.qualevio.android.data.ClosureTransport
import com.qualevio.android.data.Rules
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.json
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the account jobs rest on: Rules, ApiClient's address check, CSRF retry, upload limit and array
 *  wrapping, and ClosureTransport's errors, the last ones against a tiny local HTTPS responder. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest {
    /** Requests seen ("METHOD path token"), and the scripted answers per path (status to body), used in order. */
    private val seen = mutableListOf<String>()
    private val answers = mutableMapOf<String, ArrayDeque<Pair<Int, String>>>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The server's key comes from a PKCS12 file under target/tls, which must exist before the
        // test class is built.
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "changeit".toCharArray()) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) })
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // The last column is the CSRF header, else the closure ticket header, else the word
            // null, so one log shows both kinds of credential.
            synchronized(seen) { seen += "${exchange.requestMethod} $path ${exchange.requestHeaders.getFirst("X-CSRF-TOKEN") ?: exchange.requestHeaders.getFirst("X-Closure-Ticket")}" }
            exchange.requestBody.readBytes()
            // CSRF tokens are never scripted: each is t plus the log size after this request was
            // added, so t3 names the third logged request.
            val (status, body) = if (path == "/api/auth/csrf") 200 to """{"token":"t${seen.size}"}""" else answers.getValue(path).removeFirst()
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no body; 0 would mean a chunked reply.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val origin = "https://localhost:${server.address.port}"
    /**
     * Lazy so the vault uses the Robolectric application context of the running test.
     */
    private val client by lazy { ApiClient(SessionVault(ApplicationProvider.getApplicationContext()), origin) }

    private fun answer(path: String, vararg replies: Pair<Int, String>) { answers["/api$path"] = ArrayDeque(replies.toList()) }
    /**
     * The cast fails the test when the block returns normally or throws anything but ApiFailure.
     */
    private fun failure(block: suspend () -> Unit): ApiFailure = runCatching { runBlocking { block() } }.exceptionOrNull() as ApiFailure

    @After fun stop() = server.stop(0)

    @Test fun rules() {
        assertTrue(Rules.validAge("14-17") && Rules.validAge("18+"))
        assertFalse(Rules.validAge("0-13") || Rules.validAge(""))
        assertEquals("密码至少8个字符", Rules.passwordError("1234567"))
        assertNull(Rules.passwordError("12345678"))
        // Page 9 with 41 clamps to 3 while page 2 with 40 stays 2, so the limit steps between 40
        // and 41; page 0 and a count of 0 both give 1.
        assertEquals(listOf(1, 1, 3, 2), listOf(Rules.safePage(0, 50), Rules.safePage(4, 0), Rules.safePage(9, 41), Rules.safePage(2, 40)))
    }

    @Test fun validateBase() {
        // Spaces and a trailing slash are dropped, /api is appended once, and a port survives.
        assertEquals("https://h.example/api", ApiClient.validateBase(" https://h.example/ "))
        assertEquals("https://h.example:8443/api", ApiClient.validateBase("https://h.example:8443/api/"))
        val refused = listOf("http://h.example", "https://u@h.example", "https://h.example?x=1", "https://h.example#top", "https:///api")
            .map { runCatching { ApiClient.validateBase(it) }.exceptionOrNull()?.message }
        // Plain HTTP gets its own message; user info, a query, a fragment and a missing host share
        // the generic one.
        assertEquals(listOf("正式版本仅允许HTTPS服务地址") + List(4) { "请输入有效的API地址" }, refused)
    }

    /** A 403 CSRF_MISSING/CSRF_INVALID is retried once with a fresh token; other failures and a second one reach the caller. */
    @Test fun csrfRetryAndReplies() {
        answer("/a", 403 to """{"code":"CSRF_MISSING","message":"m"}""", 200 to """{"ok":true}""")
        assertTrue(runBlocking { client.request("/a", "POST", json()) }.getBoolean("ok"))
        answer("/b", 403 to """{"code":"CSRF_INVALID","message":"stale"}""", 403 to """{"code":"CSRF_INVALID","message":"stale"}""", 200 to "{}")
        assertEquals("stale", failure { client.request("/b", "POST", json()) }.message)
        answer("/c", 403 to """{"code":"FORBIDDEN","message":"不允许"}""")
        failure { client.request("/c", "POST", json()) }.let { assertEquals(listOf(403, "FORBIDDEN", "不允许"), listOf(it.status, it.code, it.message)) }
        // The first POST fetches t1, fails with CSRF_MISSING, fetches t3 and succeeds. /b reuses
        // t3, fetches t6 after CSRF_INVALID, fails again and stops, leaving its scripted 200
        // unused. /c reuses t6 and gets FORBIDDEN with no new fetch.
        assertEquals(listOf("GET /api/auth/csrf null", "POST /api/a t1", "GET /api/auth/csrf null", "POST /api/a t3",
            "POST /api/b t3", "GET /api/auth/csrf null", "POST /api/b t6", "POST /api/c t6"), seen)
        // A top-level array is wrapped as items, a blank body is an empty object, a body that is no JSON keeps the status.
        answer("/list", 200 to """[{"id":"x"}]""", 200 to "", 502 to "<html>")
        assertEquals("x", runBlocking { client.request("/list") }.getJSONArray("items").getJSONObject(0).getString("id"))
        assertEquals(0, runBlocking { client.request("/list") }.length())
        assertEquals("请求失败（502）", failure { client.request("/list") }.message)
    }

    @Test fun uploadOverTenMegabytesIsRefusedBeforeSending() {
        // One byte over 10 MiB; the empty log shows that not even a CSRF fetch happened.
        val refused = runCatching { runBlocking { client.upload("/imports", "a.txt", "text/plain", ByteArray(10 * 1024 * 1024 + 1)) } }.exceptionOrNull()
        assertEquals("文件超过10MB", refused?.message)
        assertTrue(seen.isEmpty())
    }

    @Test fun closureStatusErrors() {
        answer("/auth/closure-status", 200 to """{"status":"RUNNING"}""", 404 to """{"code":"CLOSURE_NOT_FOUND","message":"未找到注销申请"}""",
            500 to "oops", 500 to """{"code":"X"}""", 503 to "")
        assertEquals("RUNNING", ClosureTransport.status("$origin/api", "ticket-1").getString("status"))
        // A 404's server message is passed through, but its code is replaced by CLOSURE_STATUS.
        failure { ClosureTransport.status("$origin/api", "ticket-1") }.let { assertEquals(listOf(404, "CLOSURE_STATUS", "未找到注销申请"), listOf(it.status, it.code, it.message)) }
        // A body that is not JSON, JSON without a message, and an empty body all give the same
        // generic message.
        assertEquals(List(3) { "注销状态读取失败" }, List(3) { failure { ClosureTransport.status("$origin/api", "ticket-1") }.message })
        // Status reads send the ticket header and never fetch a CSRF token.
        assertEquals(List(5) { "GET /api/auth/closure-status ticket-1" }, seen)
    }
}
