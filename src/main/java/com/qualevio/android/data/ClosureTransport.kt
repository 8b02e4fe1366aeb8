package com.qualevio.android.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ClosureTransport {
    fun status(base: String, ticket: String): JSONObject = with(URL("$base/auth/closure-status").openConnection() as HttpURLConnection) {
        try {
            setRequestProperty("X-Closure-Ticket", ticket); connectTimeout = 15_000; readTimeout = 20_000
            val code = responseCode
            // Non-2xx bodies come from errorStream, because inputStream throws for those codes.
            val bytes = (if (code in 200..299) inputStream else errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            // The server's message is used only when the error body parses as JSON with that key.
            if (code !in 200..299) throw ApiFailure(code, "CLOSURE_STATUS", runCatching { JSONObject(String(bytes)).getString("message") }.getOrDefault("注销状态读取失败"))
            JSONObject(String(bytes))
        } finally { disconnect() }
    }
}
