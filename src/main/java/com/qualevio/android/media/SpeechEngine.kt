/*
 * Plays speech for learning content: text goes to a downloaded voice when it is allowed, eligible
 * and ready, and otherwise to the system TextToSpeech engine, while words try a recorded audio URL
 * through MediaPlayer first and fall back to TTS. A single pending utterance id and its
 * continuation, guarded by speechLock, tie each suspended text call to the engine's progress
 * callbacks. finish, stop and the cancellation handler each take and clear that pair under the
 * lock, so only one of them resumes or cancels the caller. onSpeaking reports when audible output
 * starts and ends. close stops playback and then releases the downloaded voice and the engine
 * connection.
 */
package com.qualevio.android.media

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import com.qualevio.android.data.text
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class SpeechEngine(
    context: Context,
    private val useDownloadedVoice: Boolean = false,
    private val onSpeaking: (Boolean) -> Unit = {},
) {
    private val contextForVoice = context.applicationContext
    private val voices = ListeningVoices.get(context)
    private val allowDownloadedVoice = useDownloadedVoice
    private var downloaded: DownloadedSpeech? = null
    private var player: MediaPlayer? = null
    private val speechLock = Any()
    private var utterance: String? = null
    private var continuation: CancellableContinuation<Unit>? = null
    // One listener is attached to every engine the connection creates, so callbacks carrying an id
    // other than the current utterance must be ignored: onStart checks it here, and finish checks
    // it for the end events.
    private val speechListener = object : UtteranceProgressListener() {
        override fun onStart(id: String?) {
            if (id == utterance) onSpeaking(true)
        }

        override fun onDone(id: String?) {
            finish(id, null)
        }

        // The legacy callback carries no error code, so it is reported as a synthesis error.
        @Deprecated("Legacy TTS callback")
        override fun onError(id: String?) {
            finish(id, SpeechFailure(TextToSpeech.ERROR_SYNTHESIS))
        }

        override fun onError(id: String?, errorCode: Int) {
            finish(id, SpeechFailure(errorCode))
        }
    }
    // create builds an engine for the given package, or the default engine when it is null, and
    // passes whether initialisation succeeded to ready; alternatives lists enabled TTS service
    // packages other than the system default, sorted by name.
    private val speechConnection = SpeechConnection(
        create = { engine, ready ->
            val listener = TextToSpeech.OnInitListener { status ->
                Log.i("QualeVioSpeech", "init engine=${engine ?: "default"} status=$status")
                ready(status == TextToSpeech.SUCCESS)
            }
            val created = if (engine == null) TextToSpeech(context.applicationContext, listener)
            else TextToSpeech(context.applicationContext, listener, engine)
            created.apply { setOnUtteranceProgressListener(speechListener) }
        },
        release = TextToSpeech::shutdown,
        alternatives = {
            @Suppress("DEPRECATION")
            val preferred = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)
            context.packageManager
                .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                .mapNotNull {
                    // Services without serviceInfo are dropped instead of failing the whole list.
                    val info = it.serviceInfo ?: return@mapNotNull null
                    if (!info.enabled || !info.applicationInfo.enabled) null else info.packageName
                }.filter { it != preferred }.sorted()
        },
    )

    private fun finish(id: String?, error: Throwable?) {
        val waiting = synchronized(speechLock) {
            // A late callback for an utterance that was stopped or replaced returns here, so it
            // cannot resume a newer call.
            if (id != utterance) return
            utterance = null
            // The continuation is taken and cleared inside the lock so that a concurrent stop or
            // cancellation cannot also resume it.
            continuation.also { continuation = null }
        }
        onSpeaking(false)
        // Resumption happens outside the lock, and a continuation that is already cancelled is
        // left alone.
        if (waiting?.isActive == true) waiting.resumeWith(if (error == null) Result.success(Unit) else Result.failure(error))
    }

    fun stop() {
        downloaded?.stop()
        // Clearing utterance before the engine is stopped turns any callback that arrives later
        // for that id into a no-op in finish.
        val waiting = synchronized(speechLock) {
            utterance = null
            continuation.also { continuation = null }
        }
        onSpeaking(false)
        player?.run {
            runCatching { stop() }
            release()
        }
        player = null
        speechConnection.currentOrNull()?.stop()
        // Cancelling wakes the suspended text call with a CancellationException; its cancellation
        // handler then finds utterance already null and does nothing more.
        waiting?.cancel()
    }
    suspend fun text(spoken: String, lang: String, rate: Float = 1f) {
        if (spoken.isBlank()) return
        if (allowDownloadedVoice && voices.state.value.eligible && voices.state.value.ready) {
            // The downloaded voice is created on first use and reused for later calls.
            val voice = downloaded ?: DownloadedSpeech(contextForVoice, onSpeaking).also { downloaded = it }
            return voice.text(spoken, rate)
        }
        val tts = try {
            withContext(Dispatchers.Main.immediate) {
                speechConnection.ready()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (allowDownloadedVoice && lang.startsWith("zh")) throw MissingChineseVoice(error)
            throw error
        }
        val locale = Locale.forLanguageTag(lang)
        // Voices of the same language flagged notInstalled are removed, then ranked offline first,
        // same country first, higher quality, lower latency, then name; for en-GB an offline en-GB
        // voice ranks above an offline en-US one, which ranks above any network voice.
        val choices = tts.voices.orEmpty().filter {
            it.locale.language == locale.language && !it.features.orEmpty().contains("notInstalled")
        }.sortedWith(
            compareBy<Voice> { it.isNetworkConnectionRequired }
                .thenBy { it.locale.country != locale.country }
                .thenByDescending { it.quality }
                .thenBy { it.latency }
                .thenBy { it.name }
        )
        // Second attempt switches to the next best voice.
        repeat(2) { attempt ->
            currentCoroutineContext().ensureActive()
            val result = tts.setLanguage(locale)
            // Results below LANG_AVAILABLE mean the language data is missing or unsupported.
            if (result < TextToSpeech.LANG_AVAILABLE) {
                if (allowDownloadedVoice && lang.startsWith("zh")) throw MissingChineseVoice()
                error("请在系统语音设置安装${if (lang.startsWith("zh")) "中文" else "英文"}语音包")
            }
            // Attempt 0 uses choices[0] and attempt 1 uses choices[1], or the last voice when
            // fewer exist; with no choices lastIndex is -1, coerced to 0, getOrNull returns null,
            // and the engine keeps its current voice.
            choices.getOrNull(attempt.coerceAtMost(choices.lastIndex.coerceAtLeast(0)))?.let(tts::setVoice)
            tts.setSpeechRate(rate)
            try {
                val id = UUID.randomUUID().toString()
                suspendCancellableCoroutine<Unit> { waiting ->
                    synchronized(speechLock) {
                        // The id is registered before speak is called so that callbacks arriving
                        // at once already match it.
                        utterance = id
                        continuation = waiting
                    }
                    // The engine is stopped only if this id is still current, so cancelling a
                    // finished call does not cut off a newer utterance.
                    waiting.invokeOnCancellation {
                        val cancelled = synchronized(speechLock) {
                            if (utterance == id) {
                                utterance = null
                                continuation = null
                                true
                            } else false
                        }
                        if (cancelled) {
                            tts.stop()
                            onSpeaking(false)
                        }
                    }
                    // If cancellation already happened during registration, nothing is spoken.
                    if (!waiting.isActive) return@suspendCancellableCoroutine
                    // QUEUE_FLUSH drops anything still queued; an immediate ERROR is routed
                    // through finish, which resumes this wait with a SpeechFailure.
                    if (tts.speak(spoken, TextToSpeech.QUEUE_FLUSH, null, id) == TextToSpeech.ERROR) {
                        finish(id, SpeechFailure(TextToSpeech.ERROR_SYNTHESIS))
                    }
                }
                return
            } catch (error: SpeechFailure) {
                if (allowDownloadedVoice && lang.startsWith("zh") && error.code == TextToSpeech.ERROR_NOT_INSTALLED_YET) {
                    throw MissingChineseVoice(error)
                }
                // Only a first failure with a retriable code is retried: for example ERROR_NETWORK
                // on attempt 0 waits 250 ms and speaks again with the next voice, while
                // ERROR_INVALID_REQUEST fails at once.
                if (attempt == 1 || error.code in retryUnreachable) throw error
                delay(250)
            }
        }
    }

    suspend fun word(w: JSONObject, accent: String, base: String, rate: Float = 1f) {
        val url = w.text("audio_$accent")
        if (url.isNotBlank()) {
            runCatching {
                suspendCancellableCoroutine<Unit> { waiting ->
                    val audio = MediaPlayer()
                    // Listeners compare against this field so a player that has been replaced does
                    // not clear the state of the newer one.
                    player = audio
                    audio.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    audio.setOnPreparedListener {
                        // Speed can only be applied once the player is prepared, so it is set just
                        // before start.
                        it.playbackParams = PlaybackParams().setSpeed(rate)
                        it.start()
                        if (player === it) onSpeaking(true)
                    }
                    audio.setOnCompletionListener {
                        it.release()
                        if (player === it) {
                            player = null
                            onSpeaking(false)
                        }
                        if (waiting.isActive) waiting.resume(Unit)
                    }
                    // Returning true marks the error as handled, so the completion listener does
                    // not also run for this player.
                    audio.setOnErrorListener { player, _, _ ->
                        player.release()
                        if (this.player === player) {
                            this.player = null
                            onSpeaking(false)
                        }
                        if (waiting.isActive) waiting.resumeWithException(IllegalStateException("音频加载失败"))
                        true
                    }
                    try {
                        audio.setDataSource(
                            if (url.startsWith("https://") || url.startsWith("http://")) url
                            else base.trimEnd('/') + url
                        )
                        audio.prepareAsync()
                    } catch (error: Exception) {
                        // A source that cannot be set or prepared is released here and fails the
                        // wait, which leads to the TTS fallback.
                        audio.release()
                        onSpeaking(false)
                        if (waiting.isActive) waiting.resumeWithException(error)
                    }
                    waiting.invokeOnCancellation {
                        if (player === audio) {
                            onSpeaking(false)
                            player = null
                            runCatching { audio.stop() }
                            audio.release()
                        }
                    }
                }
            }.onSuccess { return }.onFailure {
                // Errors propagate, real cancellation is rethrown by ensureActive, and any other
                // exception falls through to TTS.
                if (it !is Exception) throw it
                if (it is CancellationException) currentCoroutineContext().ensureActive()
            }
        }
        // Recorded audio missing or failed: speak the word with TTS instead.
        text(
            spoken = w.text("word"),
            lang = if (accent == "uk") "en-GB" else "en-US",
            rate = rate,
        )
    }

    // stop runs first so no wait is left pending when the voice and engine are released.
    fun close() {
        stop()
        downloaded?.close()
        speechConnection.close()
    }

    // Keeps the engine code for retry decisions and maps it to a user-facing message.
    private class SpeechFailure(val code: Int) : IllegalStateException(
        when (code) {
            TextToSpeech.ERROR_NOT_INSTALLED_YET -> "当前语言语音包尚未安装完成，请在系统语音设置中下载后重试"
            TextToSpeech.ERROR_NETWORK_TIMEOUT,
            TextToSpeech.ERROR_NETWORK -> "语音服务连接失败，请检查网络后重试"
            TextToSpeech.ERROR_OUTPUT -> "语音输出失败，请检查系统音频后重试"
            else -> "系统语音合成失败，请重试或检查系统语音包"
        }
    )

    private companion object {
        // Codes for which retrying with another voice is not expected to help.
        val retryUnreachable = setOf(
            TextToSpeech.ERROR_INVALID_REQUEST,
            TextToSpeech.ERROR_NOT_INSTALLED_YET,
        )
    }
}
