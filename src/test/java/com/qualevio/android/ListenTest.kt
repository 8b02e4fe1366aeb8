package com.qualevio.android

import android.app.Application
import android.app.NotificationManager
import android.media.AudioTrack
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.qualevio.android.data.flag
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import com.qualevio.android.data.json
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.AudioState
import com.qualevio.android.media.DownloadedNative
import com.qualevio.android.media.ListeningService
import com.qualevio.android.media.ListeningVoices
import com.qualevio.android.media.NativePackages
import com.qualevio.android.media.VoicePackage
import java.io.File
import java.time.Duration
import java.util.Locale
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

class ListenTest : AppTest() {
    private var service: ServiceController<ListeningService>? = null
    private var startId = 0
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** Android's part for ListeningService: each started intent reaches onStartCommand (creating the service when none
     *  runs); stopService, or stopSelf, destroys it. */
    private fun host() {
        compose.waitForIdle()
        val app = shadowOf(context as Application)
        while (true) {
            if (app.nextStoppedService != null || service?.get()?.let { shadowOf(it).isStoppedBySelf } == true) { service?.destroy(); service = null; continue }
            val intent = app.nextStartedService ?: break
            service = (service ?: Robolectric.buildService(ListeningService::class.java, intent).create()).also { it.withIntent(intent).startCommand(0, ++startId) }
        }
        compose.waitForIdle()
    }

    /** Taps a control by its label (through its click action: a notice may lie over the bottom bar) and lets the host act. */
    private fun tap(description: String) { compose.onNodeWithContentDescription(description).performSemanticsAction(SemanticsActions.OnClick); host() }

    /** The player, the voice repository and the engine's load flag live as long as the process: each test starts afresh. */
    @Before @After fun release() {
        service?.destroy()
        AudioHub.state.value = AudioState()
        ReflectionHelpers.setStaticField(ListeningVoices::class.java, "instance", null)
        ReflectionHelpers.setStaticField(DownloadedNative::class.java, "loaded", false)
    }

    /** Lets the clock of the main looper run until [done] holds; the app's requests go on in real time meanwhile. */
    private fun pass(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { check(System.currentTimeMillis() < end) { "still waiting" }; looper.idleFor(Duration.ofMillis(500)); Thread.sleep(20); host() }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    private fun notification() = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(20)
    private fun sessionState() = ReflectionHelpers.getField<PlaybackState>(ReflectionHelpers.getField<MediaSession>(service!!.get(), "session"), "mPlaybackState").state
    private fun round() = api("/listening/round?book=official-basic")

    /** A new account opens 随身听 and chooses a book: its first round loads and starts playing. */
    private fun openListen() {
        start(newName())
        click("随身听")
        waitFor("暂无可收听单词")
        compose.onNodeWithContentDescription("随身听词书").performClick()
        click("基础英语 · 示例")
        waitFor("apple"); host()
    }

    /** Playing a round through the service (notification, media session, the position sent to the stand-in), the
     *  queue, the next round past its last word while paused, the settings' sleep timer ending the service. */
    @Test fun listen() {
        openListen()
        assertEquals("listening", notification().channelId)
        assertEquals("apple", notification().extras.getString("android.title"))
        tap("下一词"); waitFor("book")
        assertEquals("o-book", round().text("currentWord"))
        tap("暂停收听")
        assertEquals(PlaybackState.STATE_PAUSED, sessionState())
        tap("播放队列"); compose.onNodeWithTag("listen-queue-9").performScrollTo().performClick(); host(); waitFor("10 / 10"); tap("关闭")
        val first = round().text("roundId")
        tap("下一词"); waitFor("1 / 10")
        assertNotEquals(first, round().text("roundId"))
        tap("收听设置"); compose.onNodeWithContentDescription("停止时间").performScrollTo().performClick(); click("5分钟"); click("完成")
        gone("安排你的听词节奏")
        tap("开始收听")
        looper.idleFor(Duration.ofMinutes(5)); host()
        assertNull(service)
    }

    /** Robolectric's AudioTrack takes no float samples (its write gives 0): this one takes them and plays them at once. */
    @Implements(AudioTrack::class)
    class FloatAudioTrack : ShadowAudioTrack() {
        private var frames = 0
        @Implementation protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int { frames += size; return size }
        @Implementation override fun getPlaybackHeadPosition() = frames
    }

    /** The offline Chinese voice: asked for when the phone has none, previewed, the male one chosen; the download stops
     *  on too little room; once a verified voice is in place the round's Chinese is spoken by it and the word is heard. */
    @Config(shadows = [FloatAudioTrack::class])
    @Test fun voice() {
        openListen()
        // A phone whose speech engine speaks English but has no Chinese voice.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        pass { shown("下载朗读语音（TTS）") }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(300, 0) }
        click("试听"); waitFor("停止试听")
        click("沉稳男声"); click("下载并使用"); waitFor("存储空间不足，请清理空间后重试")
        // The download done: a verified voice and engine in place (the engine's libraries count as loaded), room on disk.
        val voices = ListeningVoices.get(context)
        (VoicePackage.required + listOf("phone", "date", "number").map { "${VoicePackage.MODEL}/$it-zh.fst" } + "verified.sha256").forEach { File(voices.installed, it).apply { parentFile!!.mkdirs(); writeText(VoicePackage.downloadSha256) } }
        (voices.nativePackage.files.keys + "verified.sha256").forEach { File(voices.nativeDir.apply { mkdirs() }, it).writeText(voices.nativePackage.sha256) }
        ReflectionHelpers.setStaticField(DownloadedNative::class.java, "loaded", true)
        ShadowStatFs.registerStats(voices.installed.parentFile!!, 1_000_000, 1_000_000, 1_000_000)
        click("下载并使用"); waitFor("当前：沉稳男声。男女声共用语音包，切换无需重新下载。")
        click("关闭")
        tap("开始收听")
        pass { round().rows("words")[0].flag("heard") }
    }

    /** The service's actions, sent the way the app and the system send them, on a round of the stand-in. */
    @Test fun serviceActions() {
        start(newName())
        val words = round().rows("words").map { it.text("id") }
        fun index(i: Int) = pass { AudioHub.state.value.index == i }
        AudioHub.play(context, StandIn.origin + "/api", StandIn.origin, "official-basic", round(), 8, json()); host()
        AudioHub.command(context, "previous"); host(); index(7)
        assertEquals(words[7], round().text("currentWord"))
        // A word out of the round is dropped: only "previous" moves.
        AudioHub.select(context, 10); AudioHub.command(context, "previous"); host(); index(6)
        AudioHub.select(context, 9); host(); index(9)
        // The lock screen's "next" past the last word brings the next round.
        ReflectionHelpers.callInstanceMethod<Unit>(ReflectionHelpers.getField<MediaSession>(service!!.get(), "session"), "dispatchNext",
            ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo::class.java, MediaSessionManager.RemoteUserInfo("system", 0, 0)))
        pass { AudioHub.state.value.round.text("roundId") == round().text("roundId") && AudioHub.state.value.index == 0 }
        AudioHub.command(context, "pause"); host()
        assertEquals(listOf("上一词", "播放", "下一词"), notification().actions.map { it.title })
        notification().actions[1].actionIntent.send(); host()
        assertTrue(AudioHub.state.value.playing)
        AudioHub.command(context, "stop"); host()
        assertNull(service)
        // The sleep timer runs from the start; a settings change that keeps its minutes doesn't restart it.
        AudioHub.play(context, StandIn.origin + "/api", StandIn.origin, "official-basic", round(), 0, json("timer" to 1)); host()
        looper.idleFor(Duration.ofSeconds(40)); host()
        AudioHub.updateSettings(context, json("timer" to 1, "gap" to 3)); host()
        looper.idleFor(Duration.ofSeconds(19)); host()
        assertNotNull(service)
        looper.idleFor(Duration.ofSeconds(2)); host()
        assertNull(service)
    }

    /** The voice download against a local HTTPS responder: progress counts up, a pause keeps the bytes for a resume by
     *  Range that appends, and a refused or wrong answer fails with its message. */
    @Test fun voiceDownload() {
        val body = ByteArray(300_000) { (it * 7).toByte() }
        val paused = CountDownLatch(1)
        val key = KeyStore.getInstance("PKCS12").apply { File("target/tls/server.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(key, "changeit".toCharArray()) }
        val server = HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
            createContext("/") { ex ->
                // The first answer stalls after 100 000 bytes; "/shifted" resumes from the wrong offset.
                val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                if (ex.requestURI.path == "/missing") ex.sendResponseHeaders(404, -1)
                else runCatching {
                    if (from > 0) ex.responseHeaders.add("Content-Range", "bytes ${if (ex.requestURI.path == "/shifted") 0 else from}-299999/300000")
                    ex.sendResponseHeaders(if (from > 0) 206 else 200, 0)
                    ex.responseBody.use { out -> if (from > 0) out.write(body, from, body.size - from) else { out.write(body, 0, 100_000); out.flush(); paused.await(); out.write(body, 100_000, 200_000) } }
                }
            }
            start()
        }
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        val voices = ListeningVoices(context)
        val file = File(context.cacheDir, "voice.download")
        val download = ListeningVoices::class.java.getDeclaredMethod("download", URL::class.java, File::class.java, Long::class.java, Long::class.java, Long::class.javaObjectType, Continuation::class.java).apply { isAccessible = true }
        fun get(path: String, size: Long = 300_000L, origin: String = "https://localhost:${server.address.port}") = runCatching {
            runBlocking(Dispatchers.IO) { suspendCoroutineUninterceptedOrReturn<Any?> { download.invoke(voices, URL(origin + path), file, size, 0L, null, it) } }
        }.exceptionOrNull()?.let { (it as? InvocationTargetException)?.cause ?: it }?.message
        val first = Thread { get("/voice") }.apply { start() }
        pass { voices.state.value.bytes == 100_000L }
        voices.cancel(); first.join(10_000); paused.countDown()
        assertEquals(100_000L, file.length())
        assertEquals("续传响应无效，请重试", get("/shifted"))
        assertNull(get("/voice"))
        assertArrayEquals(body, file.readBytes())
        assertEquals(300_000L, voices.state.value.bytes)
        assertEquals("下载失败（HTTP 404），请重试", get("/missing"))
        assertEquals("下载大小异常", get("/voice", 200_000L))
        assertEquals("语音下载地址必须使用 HTTPS", get("/voice", origin = "http://localhost"))
        server.stop(0)
    }

    /** The voice pack's extraction: names may not leave the target (zip-slip), declared sizes are checked before and
     *  while writing, entries outside the model's folders are skipped, and every required file must be there. */
    @Test fun voicePackage() {
        val root = File(context.cacheDir, "voice")
        fun refused(name: String) = runCatching { VoicePackage.safeTarget(root, name) }.exceptionOrNull()?.message
        assertEquals(File(root, "a/../b").canonicalPath, VoicePackage.safeTarget(root, "a/../b").canonicalPath)
        listOf("../voice2/x", "../x", ".", "a/../..").forEach { assertEquals(it, "语音资源路径无效", refused(it)) }
        val model = "assets/${VoicePackage.MODEL}/model.onnx"
        /** An archive of [entries] whose central directory declares [declared] as each entry's size (or the true size). */
        fun zip(vararg entries: String, declared: Int? = null) = File.createTempFile("voice", ".zip", context.cacheDir).apply {
            ZipOutputStream(outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); z.write("data".toByteArray()); z.closeEntry() } }
            val b = readBytes()
            if (declared != null) for (i in 0 until b.size - 28) if (b[i] == 0x50.toByte() && b[i + 1] == 0x4b.toByte() && b[i + 2] == 1.toByte() && b[i + 3] == 2.toByte())
                ByteBuffer.wrap(b, i + 24, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(declared)
            writeBytes(b)
        }
        fun extract(archive: File) = runCatching { VoicePackage.extract(archive, File(context.cacheDir, "out-${archive.name}")) }.exceptionOrNull()?.message
        assertEquals("语音资源路径无效", extract(zip("assets/${VoicePackage.MODEL}/../../../evil")))
        assertEquals("语音资源大小异常", extract(zip(model, declared = 400_000_001)))
        assertEquals("语音资源不完整", extract(zip(model, declared = 5)))
        assertEquals("Failed requirement.", extract(zip(model, declared = 3)))
        assertEquals("语音资源缺少文件", extract(zip(model)))
        val full = zip(*(VoicePackage.required.map { "assets/$it" } + "lib/arm64-v8a/libx.so").toTypedArray())
        assertNull(extract(full))
        val out = File(context.cacheDir, "out-${full.name}")
        assertEquals("data", File(out, VoicePackage.required[0]).readText())
        assertEquals(false, File(out, "lib").exists())
    }

    /** The engine package: the first known ABI of the phone's list whose width matches the process. */
    @Test fun nativePackage() {
        assertEquals("arm64-v8a", NativePackages.choose(listOf("arm64-v8a", "armeabi-v7a"), true).abi)
        assertEquals("armeabi-v7a", NativePackages.choose(listOf("arm64-v8a", "armeabi-v7a"), false).abi)
        assertEquals("x86_64", NativePackages.choose(listOf("mips", "x86", "x86_64"), true).abi)
        assertEquals("x86", NativePackages.choose(listOf("x86_64", "x86"), false).abi)
        listOf(listOf("mips64"), emptyList(), listOf("armeabi-v7a")).forEach {
            assertEquals("当前手机架构暂不支持离线朗读", runCatching { NativePackages.choose(it, true) }.exceptionOrNull()?.message)
        }
    }
}
