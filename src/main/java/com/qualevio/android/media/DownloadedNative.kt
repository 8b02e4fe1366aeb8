/*
 * Checks, unpacks and loads a downloaded set of native engine libraries described by a
 * NativePackage. extract verifies the archive and each entry against the package digests and
 * writes the verified.sha256 marker last. valid relies on that marker plus file presence. load
 * re-hashes every file before loading the libraries once per process.
 */
package com.qualevio.android.media

import java.io.File
import java.util.Collections
import java.util.zip.ZipFile

object DownloadedNative {
    @Volatile private var loaded = false
    /**
     * Any read failure, such as a missing marker, returns false instead of throwing.
     */
    fun valid(dir: File, p: NativePackage): Boolean = try {
        File(dir, "verified.sha256").readText() == p.sha256 && p.files.keys.all { File(dir, it).isFile }
    } catch (_: Throwable) { false }
    fun extract(archive: File, dir: File, p: NativePackage, check: () -> Unit = {}) {
        require(archive.length() == p.bytes && VoicePackage.digest(archive) == p.sha256) { "朗读引擎校验失败，请重试" }
        dir.mkdirs()
        ZipFile(archive).use { zip ->
            val entries = Collections.list(zip.entries())
            // Equal counts and equal name sets together rule out extra, missing or duplicate
            // entries.
            require(entries.size == p.files.size && entries.map { it.name }.toSet() == p.files.keys) { "朗读引擎文件无效" }
            entries.forEach { entry ->
                check(); require(entry.size in 1..40_000_000) { "朗读引擎大小异常" }
                val out = VoicePackage.safeTarget(dir, entry.name)
                zip.getInputStream(entry).use { input -> out.outputStream().use { output ->
                    val buffer = ByteArray(131072); var total = 0L
                    // The check callback runs before every read, so a caller can stop a long
                    // extraction by throwing; reading more than the declared size fails.
                    while (true) { check(); val read = input.read(buffer); if (read < 0) break; total += read; require(total <= entry.size); output.write(buffer, 0, read) }
                    require(total == entry.size)
                } }
                require(VoicePackage.digest(out) == p.files.getValue(entry.name)) { "朗读引擎文件校验失败" }
                check(out.setReadOnly()) { "无法保护朗读引擎文件" }
            }
        }
        // Marker read by valid() once every file has been extracted and verified
        File(dir, "verified.sha256").writeText(p.sha256)
    }
    @Synchronized fun load(dir: File, p: NativePackage) {
        if (loaded) return
        check(valid(dir, p)) { "请先下载完整的朗读语音和引擎" }
        p.files.forEach { (name, expected) -> check(VoicePackage.digest(File(dir, name)) == expected) { "朗读引擎文件已损坏，请重新下载" } }
        try {
            listOf("libonnxruntime.so", "libsherpa-onnx-c-api.so", "libsherpa-onnx-cxx-api.so", "libsherpa-onnx-jni.so").forEach { System.load(File(dir, it).absolutePath) }
            loaded = true
        } catch (e: LinkageError) { throw IllegalStateException("朗读引擎无法加载，请重试或重新下载", e) }
    }
}
