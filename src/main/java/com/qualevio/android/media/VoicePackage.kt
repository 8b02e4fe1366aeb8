/*
 * Unpacks a speech-model zip archive into a destination directory and then verifies the result.
 * extractData streams entries in order and rejects anything outside two asset folders. extract
 * reads through ZipFile, skips such entries and compares each entry's bytes with its declared
 * size. Both resolve every name through safeTarget and call check before each entry and each
 * buffer read, so a throwing check stops the work and leaves files already written in place.
 * digest returns lowercase hex, the same form as the SHA256 constants.
 */
package com.qualevio.android.media

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

object VoicePackage {
    const val MODEL = "kokoro-multi-lang-v1_1"
    const val BYTES = 380_956_569L
    const val SHA256 = "71f41df45800fe1c4f1208f5f5fd1abd92e123f2ecd8f251e80688157d18647b"
    const val DATA_START = 19_793_224L
    const val DATA_BYTES = 359_249_459L
    const val DATA_SHA256 = "9374a3b7125ae3261d358c9829ee2b92c8f245fc1a9df94dbae603b05519561e"
    /**
     * Paths under the destination that must exist as regular files after either extractor
     * finishes, or it throws IllegalArgumentException.
     */
    val required = listOf(
        "$MODEL/model.onnx", "$MODEL/voices.bin", "$MODEL/tokens.txt",
        "$MODEL/lexicon-us-en.txt", "$MODEL/lexicon-zh.txt", "$MODEL/dict/jieba.dict.utf8",
        "espeak-ng-data/en_dict"
    )
    val downloadSha256: String get() = SHA256
    val downloadBytes: Long get() = BYTES
    /**
     * Any id other than exactly "male" maps to 3.
     */
    fun speaker(id: String) = if (id == "male") 58 else 3
    fun label(id: String) = if (id == "male") "沉稳男声" else "自然女声"

    // Resolves name under root and rejects paths that escape it.
    fun safeTarget(root: File, name: String): File {
        val target = File(root, name)
        // canonicalPath resolves ".." and symlinks first. The appended separator stops root
        // "voices" from admitting "voices2/x", and it rejects a name that resolves to root itself.
        require(target.canonicalPath.startsWith(root.canonicalPath + File.separator)) { "语音资源路径无效" }
        return target
    }

    fun digest(file: File): String = MessageDigest.getInstance("SHA-256").apply {
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                // read returns -1 only at end of stream; a zero count passes through update
                // unchanged.
                val n = input.read(buffer); if (n < 0) break; update(buffer, 0, n)
            }
        }
    }.digest().joinToString("") { "%02x".format(it) }

    fun extractData(archive: File, destination: File, check: () -> Unit = {}) {
        destination.mkdirs()
        var total = 0L
        val names = mutableSetOf<String>()
        ZipInputStream(archive.inputStream().buffered()).use { zip ->
            while (true) {
                check()
                val entry = zip.nextEntry ?: break
                val name = entry.name
                // Names are checked before anything is written, so a bad entry fails before it
                // touches the disk.
                require(name.startsWith("assets/$MODEL/") || name.startsWith("assets/espeak-ng-data/")) { "语音资源含非模型文件" }
                require(!name.endsWith(".so", true) && !name.endsWith(".dex", true) && !name.endsWith(".jar", true) && !name.endsWith(".apk", true)) { "语音资源不能包含可执行代码" }
                // add returns false for a repeated name, so a second copy fails instead of
                // overwriting the first.
                require(names.add(name)) { "语音资源含重复文件" }
                val target = safeTarget(destination, name.removePrefix("assets/"))
                if (entry.isDirectory) { target.mkdirs(); continue }
                target.parentFile!!.mkdirs()
                var entryBytes = 0L
                target.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        check()
                        val n = zip.read(buffer)
                        if (n < 0) break
                        entryBytes += n; total += n
                        // Limits count decompressed bytes actually read, not header sizes. Two
                        // 350,000,000-byte entries each pass the per-entry cap, but the second
                        // trips the 600,000,000 total.
                        require(entryBytes <= 400_000_000L && total <= 600_000_000L) { "语音资源大小异常" }
                        output.write(buffer, 0, n)
                    }
                }
                zip.closeEntry()
            }
        }
        required.forEach { require(File(destination, it).isFile) { "语音资源缺少文件" } }
    }

    fun extract(archive: File, destination: File, check: () -> Unit = {}) {
        destination.mkdirs()
        var total = 0L
        ZipFile(archive).use { zip ->
            zip.entries().asSequence().forEach { entry ->
                check()
                val name = entry.name
                // Unlike extractData, entries from other folders are skipped silently rather than
                // rejected.
                if (!name.startsWith("assets/$MODEL/") && !name.startsWith("assets/espeak-ng-data/")) return@forEach
                val target = safeTarget(destination, name.removePrefix("assets/"))
                if (entry.isDirectory) { target.mkdirs(); return@forEach }
                // ZipEntry.size is -1 when unknown, so such an entry fails here. total grows from
                // declared sizes before any bytes are copied.
                require(entry.size in 0..400_000_000) { "语音资源大小异常" }
                total += entry.size
                require(total <= 600_000_000L) { "语音资源超出大小限制" }
                target.parentFile!!.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var entrySize = 0L
                    while (true) {
                        check()
                        val n = input.read(buffer)
                        if (n < 0) break
                        entrySize += n
                        // Reading stops as soon as data runs past the declared size, and the check
                        // below also fails a short entry.
                        require(entrySize <= entry.size)
                        output.write(buffer, 0, n)
                    }
                    require(entrySize == entry.size) { "语音资源不完整" }
                } }
            }
        }
        // Directory entries never satisfy this, because each required path must be a file.
        required.forEach { require(File(destination, it).isFile) { "语音资源缺少文件" } }
    }
}
