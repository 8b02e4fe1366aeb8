/*
 * Speaks text offline by loading a sherpa-onnx Kokoro model from the installed voice package and
 * streaming its float samples into a mono AudioTrack. Calls to text run one at a time under a
 * mutex, which also guards the engine that is created lazily and then reused. stop can be called
 * from any thread: it sets the running call's token and flushes its track, and the synthesis
 * callback and the drain loop then see the token and end. close stops playback and, once any
 * running call has released the lock, marks the instance closed and frees the engine on a
 * background scope. audible gets true at the first samples and false when each call's track is
 * released.
 */
package com.qualevio.android.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.k2fsa.sherpa.onnx.OfflineTts
import com.k2fsa.sherpa.onnx.OfflineTtsConfig
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadedSpeech(
    context: Context,
    private val audible: (Boolean) -> Unit,
    private val repository: ListeningVoices = ListeningVoices.get(context),
) {
    private val lock = Mutex()
    private val cleanup = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var model: OfflineTts? = null
    @Volatile private var track: AudioTrack? = null
    /**
     * Each call to text replaces this flag with its own token, so stop only reaches the newest
     * call.
     */
    @Volatile private var cancelled = AtomicBoolean(false)
    /**
     * Read and written only while holding lock.
     */
    private var closed = false

    fun stop() {
        cancelled.set(true)
        track?.let { active -> runCatching { active.pause(); active.flush() } }
    }

    suspend fun text(input: String, rate: Float): Unit = withContext(Dispatchers.IO) {
        lock.withLock {
            check(!closed)
            // With a fresh token per call, a stop() made before this point does not cancel this
            // call.
            val token = AtomicBoolean(false)
            cancelled = token
            // Context of this call, checked from the synthesis callback and the drain loop
            val running = currentCoroutineContext()
            running.ensureActive()
            val voice = repository.state.value.selected
            val root = repository.installed
            val kokoro = File(root, VoicePackage.MODEL)
            DownloadedNative.load(repository.nativeDir, repository.nativePackage)
            // The engine is built on the first call only and kept for later calls until close
            // releases it. Several lexicon and rule FST files are passed as one comma-joined
            // string of paths.
            val engine = model ?: OfflineTts(config = OfflineTtsConfig(
                model = OfflineTtsModelConfig(
                    kokoro = OfflineTtsKokoroModelConfig(
                        model = File(kokoro, "model.onnx").path,
                        voices = File(kokoro, "voices.bin").path,
                        tokens = File(kokoro, "tokens.txt").path,
                        dataDir = File(root, "espeak-ng-data").path,
                        dictDir = File(kokoro, "dict").path,
                        lexicon = listOf("lexicon-us-en.txt", "lexicon-zh.txt")
                            .joinToString(",") { name -> File(kokoro, name).path },
                    ),
                    numThreads = 2,
                    debug = false,
                ),
                ruleFsts = listOf("phone-zh.fst", "date-zh.fst", "number-zh.fst")
                    .joinToString(",") { name -> File(kokoro, name).path },
                maxNumSentences = 1,
            )).also { model = it }
            running.ensureActive()
            // Loading the model can take a long time, so a stop or cancellation that arrived
            // meanwhile is checked before any audio starts.
            if (token.get()) throw CancellationException()
            val sampleRate = engine.sampleRate()
            // The buffer is at least sampleRate / 2 bytes. At 24000 Hz that is 12000 bytes, or
            // 3000 float samples.
            val buffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT)
                .coerceAtLeast(sampleRate / 2)
            val out = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_FLOAT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(buffer)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            var length = 0L
            var played = false
            var failed = false
            try {
                track = out
                out.play()
                // Returning 0 tells the engine to stop generating. This happens on stop, on
                // coroutine cancellation or on a failed write; otherwise the callback returns 1.
                val callback = SpeechSampleCallback(SpeechSampleCallback.Samples { values ->
                    if (token.get() || !running.isActive) return@Samples 0
                    if (!played) {
                        played = true
                        audible(true)
                    }
                    var offset = 0
                    while (offset < values.size && !token.get() && running.isActive) {
                        // Blocking writes of at most 2048 samples let the token and the coroutine
                        // be checked between chunks.
                        val count = out.write(values, offset, (values.size - offset).coerceAtMost(2048), AudioTrack.WRITE_BLOCKING)
                        if (count <= 0) { failed = true; break }
                        offset += count
                        length += count.toLong()
                    }
                    if (token.get() || !running.isActive || failed) 0 else 1
                })
                engine.generateWithCallback(input, VoicePackage.speaker(voice), rate.coerceIn(0.75f, 1.5f), callback)
                running.ensureActive()
                if (token.get()) throw CancellationException()
                check(!failed) { "离线语音输出失败，请重试" }
                check(played) { "离线语音未生成声音，请重试" }
                // The timeout is the written audio's length plus 5 s. For example, 48000 samples
                // at 24000 Hz gives 2000 + 5000 = 7000 ms.
                withTimeout(length * 1000L / sampleRate + 5000L) {
                    // The head position is read as an unsigned 32-bit frame count. On a mono track
                    // one frame is one sample, so it compares directly with length.
                    while (out.playbackHeadPosition.toLong() and 0xffff_ffffL < length) {
                        running.ensureActive()
                        if (token.get()) throw CancellationException()
                        delay(25)
                    }
                }
            } finally {
                // Clear track only if it still points to this call's track, so a later call's
                // track is never dropped.
                if (track === out) track = null
                // A failure in stop is ignored so that release and audible(false) still run.
                runCatching { out.stop() }
                out.release()
                audible(false)
            }
        }
    }

    fun close() {
        stop()
        cleanup.launch {
            // Taking the lock makes the engine release wait for any text call that is still
            // running. After that, further calls to text fail their closed check.
            lock.withLock {
                closed = true
                model?.release()
                model = null
            }
        }
    }
}
