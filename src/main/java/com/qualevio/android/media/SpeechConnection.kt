/*
 * Keeps one text-to-speech handle and returns it once its init callback reports success. ready()
 * runs under a mutex and waits for the current attempt. If that attempt fails or times out,
 * ready() releases it, retries once with the default engine and then once with the first
 * alternative. close() marks the connection closed and releases the current handle.
 */
package com.qualevio.android.media

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 保持一个已就绪的文字转语音连接。初始化失败或超时时放弃该连接，
 * 先以默认引擎重新创建，再改用备选引擎中的第一个。
 */
internal class SpeechConnection<T>(
    private val create: (preferredEngine: String?, onInit: (Boolean) -> Unit) -> T,
    private val release: (T) -> Unit,
    private val alternatives: () -> List<String>,
    private val timeoutMs: Long = 10_000L,
) {
    private data class Attempt<T>(val value: T, val result: CompletableDeferred<Boolean>)

    private val lock = Mutex()
    /**
     * Creation starts in the constructor, so the engine begins initialising before ready() is
     * first called.
     */
    private var current: Attempt<T>? = begin(null)
    private var closed = false

    private fun begin(name: String?): Attempt<T> {
        val deferred = CompletableDeferred<Boolean>()
        return Attempt(create(name) { deferred.complete(it) }, deferred)
    }

    /**
     * The identity check releases each handle at most once, and only while it is still current.
     */
    private fun discard(attempt: Attempt<T>) {
        if (current === attempt) {
            current = null
            release(attempt.value)
        }
    }

    /**
     * A timeout becomes false, the same as a failed init.
     */
    private suspend fun await(attempt: Attempt<T>): Boolean =
        withTimeoutOrNull(timeoutMs) { attempt.result.await() } ?: false

    suspend fun ready(): T = lock.withLock {
        check(!closed) { "语音服务已关闭" }
        val first = current ?: begin(null).also { current = it }
        if (await(first)) {
            check(!closed)
            return first.value
        }
        discard(first)

        // 第一次以默认引擎重试，第二次改用备选引擎
        repeat(2) { index ->
            val name = if (index == 0) null else runCatching { alternatives().distinct().firstOrNull() }
                .getOrNull() ?: throw IllegalStateException("无法连接系统语音服务，请检查系统的文字转语音引擎后重试")
            check(!closed) { "语音服务已关闭" }
            val attempt = begin(name)
            current = attempt
            if (await(attempt)) {
                check(!closed)
                return attempt.value
            }
            discard(attempt)
        }
        throw IllegalStateException("无法连接系统语音服务，请检查系统的文字转语音引擎后重试")
    }

    fun currentOrNull(): T? = current?.value

    fun close() {
        closed = true
        current?.let {
            // Cancelling ends any ready() call still waiting on this result.
            it.result.cancel()
            discard(it)
        }
    }
}
