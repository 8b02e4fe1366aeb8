/*
 * Manages a process-wide download of two packages into no-backup app storage: an ABI-specific
 * native engine zip and a voice model package. Each is streamed into a resumable partial file,
 * checked against its expected size and digest, and unpacked into a staging directory that is
 * renamed over the installed one. A single background job, serialised by a mutex, runs the native
 * step before the model step. The work publishes phase, byte progress and errors through one state
 * flow, while shared preferences persist eligibility and the chosen voice. The cancel function
 * stops the job and drops the active HTTP connection together.
 */
package com.qualevio.android.media

import android.content.Context
import android.os.Build
import android.os.Process
import android.os.StatFs
import com.qualevio.android.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ListeningVoices(context: Context) {
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("listening-voices", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val root = File(app.noBackupFilesDir, "listening-voices").apply { mkdirs() }
    internal val installed = File(root, "kokoro-v1.1")
    /**
     * The chosen package's abi is part of the native directory and partial file names, so each ABI
     * keeps its own install and resume data.
     */
    internal val nativePackage = NativePackages.choose(Build.SUPPORTED_ABIS.toList(), Process.is64Bit())
    internal val nativeDir = File(root, "native-1.13.8-${nativePackage.abi}")
    private val partial = File(root, "kokoro-v1.1.download")
    private val nativePartial = File(root, "native-1.13.8-${nativePackage.abi}.download")
    private val staging = File(root, "kokoro-v1.1.installing")
    private val nativeStaging = File(root, "native.installing")
    private val operation = Mutex()
    /**
     * Written by the download coroutine and read by cancel on another thread, hence volatile.
     */
    @Volatile private var connection: HttpURLConnection? = null
    private var job: Job? = null
    /**
     * Seeded from disk and preferences, so after a restart the progress shown reflects partial
     * files left by an earlier run.
     */
    val state = MutableStateFlow(
        ListeningVoiceState(
            eligible = prefs.getBoolean("eligible", false),
            ready = validModel() && validNative(),
            selected = prefs.getString("selected", "female") ?: "female",
            bytes = downloaded(),
            total = total()
        )
    )

    companion object {
        @Volatile private var instance: ListeningVoices? = null
        // Double-checked locking: the first caller creates the single instance, and only the
        // application context is kept from the given context.
        fun get(context: Context): ListeningVoices = instance ?: synchronized(this) {
            instance ?: ListeningVoices(context).also { instance = it }
        }
    }

    /**
     * The marker file is written into staging just before the rename, so a directory whose marker
     * matches the expected digest was fully extracted.
     */
    private fun validModel() =
        File(installed, "verified.sha256").readTextOrNull() == VoicePackage.downloadSha256 &&
            VoicePackage.required.all { File(installed, it).isFile }

    private fun validNative() = DownloadedNative.valid(nativeDir, nativePackage)
    /**
     * Counts only packages still missing; with the native package valid, total is just the model's
     * download size.
     */
    private fun total() = (if (validModel()) 0L else VoicePackage.downloadBytes) +
        (if (validNative()) 0L else nativePackage.bytes)
    /**
     * Partial files of already valid packages are ignored, so leftovers never inflate progress.
     */
    private fun downloaded() = (if (validModel()) 0L else partial.length()) +
        (if (validNative()) 0L else nativePartial.length())

    private fun File.readTextOrNull() = try {
        readText()
    } catch (_: Throwable) {
        null
    }

    fun missing() {
        prefs.edit().putBoolean("eligible", true).apply()
        state.update { it.copy(eligible = true) }
    }

    fun select(id: String) {
        require(id == "female" || id == "male")
        // Throws IllegalStateException until both packages are installed.
        check(state.value.ready) { "请先下载朗读语音" }
        prefs.edit().putString("selected", id).apply()
        state.update { it.copy(selected = id, error = "") }
    }

    @Synchronized fun downloadAndSelect(id: String) {
        require(id == "female" || id == "male")
        // Together with @Synchronized, repeated taps while a job runs are ignored instead of
        // starting a second download.
        if (job?.isActive == true) return
        if (state.value.ready) return select(id)
        job = scope.launch {
            operation.withLock {
                state.update {
                    it.copy(
                        phase = "下载中",
                        bytes = downloaded(),
                        total = total(),
                        error = ""
                    )
                }
                try {
                    // Requires free space above the remaining bytes plus 650,000,000. For example,
                    // with total 400 MB and 100 MB already on disk, the download needs more than
                    // 950 MB available.
                    if (StatFs(root.path).availableBytes <= total() - downloaded() + 650_000_000L)
                        error("存储空间不足，请清理空间后重试")
                    val nativeCompleted = if (validNative()) 0L
                    else {
                        val source = URL(
                            BuildConfig.VOICE_NATIVE_BASE + "/" +
                                "sherpa-onnx-1.13.8-${nativePackage.abi}.zip"
                        )
                        // The native download reports progress from zero, since it runs first.
                        download(source, nativePartial, nativePackage.bytes, 0)
                        state.update { it.copy(phase = "校验朗读引擎") }
                        verify(nativePartial, nativePackage.bytes, nativePackage.sha256)
                        // Captured so the non-suspending extract callback can check for
                        // cancellation.
                        val context = coroutineContext
                        nativeStaging.deleteRecursively()
                        DownloadedNative.extract(nativePartial, nativeStaging, nativePackage) {
                            context.ensureActive()
                        }
                        // A last cancellation check before the old install is deleted. A cancel
                        // that arrives after extraction leaves the previous directory untouched.
                        context.ensureActive()
                        // Clears the target first so the rename has no existing directory in its
                        // way.
                        nativeDir.deleteRecursively()
                        check(nativeStaging.renameTo(nativeDir)) { "无法保存朗读引擎" }
                        nativePartial.delete()
                        // The native byte count becomes the model's progress offset. It is zero
                        // when the native package was already valid, matching total(), which then
                        // excludes it.
                        nativePackage.bytes
                    }
                    if (!validModel()) {
                        state.update { it.copy(phase = "下载语音资源") }
                        val source = URL(BuildConfig.VOICE_PACKAGE_URL)
                        download(
                            url = source,
                            destination = partial,
                            size = VoicePackage.downloadBytes,
                            completed = nativeCompleted
                        )
                        state.update { it.copy(phase = "校验语音资源") }
                        verify(partial, VoicePackage.downloadBytes, VoicePackage.downloadSha256)
                        val context = coroutineContext
                        staging.deleteRecursively()
                        state.update { it.copy(phase = "准备语音") }
                        VoicePackage.extract(partial, staging) { context.ensureActive() }
                        File(staging, "verified.sha256").writeText(VoicePackage.downloadSha256)
                        context.ensureActive()
                        // Like the native step, the old directory is removed only after the
                        // cancellation check, then staging replaces it in one rename.
                        installed.deleteRecursively()
                        check(staging.renameTo(installed)) { "无法保存语音资源" }
                        partial.delete()
                    }
                    prefs.edit().putString("selected", id).apply()
                    state.update {
                        // Progress is set to the total captured when this job started, so the bar
                        // ends full.
                        it.copy(
                            ready = true,
                            selected = id,
                            phase = "",
                            bytes = it.total,
                            error = ""
                        )
                    }
                } catch (error: CancellationException) {
                    // Recomputes progress from the files left on disk and rethrows so the job
                    // completes as cancelled.
                    state.update { it.copy(phase = "", bytes = downloaded(), total = total()) }
                    throw error
                } catch (error: Exception) {
                    // Read once, outside the update lambda, which may run more than once.
                    val completed = downloaded()
                    val size = total()
                    // cancel() cancels the job before disconnecting, so the IOException from the
                    // dropped connection lands here with isActive false and no error is shown.
                    val description = if (isActive) {
                        error.message ?: "下载失败，请重试"
                    } else ""
                    state.update { current ->
                        current.copy(
                            phase = "",
                            bytes = completed,
                            total = size,
                            error = description
                        )
                    }
                } finally {
                    // Runs on success, failure and cancel, so a half-extracted staging tree never
                    // survives to the next attempt.
                    staging.deleteRecursively()
                    nativeStaging.deleteRecursively()
                }
            }
        }
    }

    private fun verify(file: File, size: Long, digest: String) {
        // A short file is kept so the next attempt can resume. A digest mismatch deletes it so the
        // next attempt starts from zero.
        if (file.length() != size) error("下载尚未完成，可继续下载")
        if (VoicePackage.digest(file) != digest) {
            file.delete()
            error("下载文件校验失败，请重试")
        }
    }

    /**
     * Disconnecting unblocks a read that is waiting on the network, which ensureActive alone
     * cannot interrupt.
     */
    fun cancel() {
        job?.cancel()
        connection?.disconnect()
    }

    private suspend fun download(
        url: URL,
        destination: File,
        size: Long,
        completed: Long,
        sourceStart: Long? = null
    ) {
        require(url.protocol == "https") { "语音下载地址必须使用 HTTPS" }
        val localLength = destination.length()
        // Resume from an existing partial file when it is shorter than the expected size.
        val requestedStart = if (localLength in 1 until size) localLength else 0L
        // Published so cancel() can disconnect it.
        val connection = (url.openConnection() as HttpURLConnection).also { this.connection = it }
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        if (sourceStart != null) {
            connection.setRequestProperty(
                "Range",
                "bytes=${sourceStart + requestedStart}-${sourceStart + size - 1L}"
            )
        } else if (requestedStart > 0) {
            connection.setRequestProperty("Range", "bytes=$requestedStart-")
        }
        try {
            val response = connection.responseCode
            if (response !in setOf(200, 206)) error("下载失败（HTTP $response），请重试")
            if (sourceStart != null) {
                if (response != 206) error("服务器未提供纯模型数据，请稍后重试")
                val expected = "bytes ${sourceStart + requestedStart}-${sourceStart + size - 1L}/${VoicePackage.BYTES}"
                if (connection.getHeaderField("Content-Range") != expected) error("模型数据范围无效，请重试")
            }
            // Appends only when the server honoured a non-zero range. A 200 reply to a range
            // request rewrites the file from the start.
            val append = response == 206 && requestedStart > 0
            if (response == 206 && sourceStart == null) {
                val header = connection.getHeaderField("Content-Range")
                // For example, with 1,000,000 bytes on disk the request asks for "bytes=1000000-"
                // and the reply must begin "bytes 1000000-".
                if (header == null || !header.startsWith("bytes $requestedStart-")) error("续传响应无效，请重试")
            }
            // When appending, the count starts at the existing length, so the size check and
            // progress include the bytes already on disk.
            var current = if (append) requestedStart else 0L
            connection.inputStream.use { input ->
                FileOutputStream(destination, append).use { output ->
                    val buffer = ByteArray(1 shl 17)
                    while (true) {
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        current += read
                        // Checked before writing, so an oversized chunk is never stored and the
                        // partial stays no longer than size.
                        check(current <= size) { "下载大小异常" }
                        output.write(buffer, 0, read)
                        // Model progress is offset by the native bytes completed in this run.
                        state.update { it.copy(bytes = completed + current) }
                    }
                }
            }
        } finally {
            // Clears the shared reference only if no newer connection has replaced it.
            if (this.connection === connection) this.connection = null
            connection.disconnect()
        }
    }
}
