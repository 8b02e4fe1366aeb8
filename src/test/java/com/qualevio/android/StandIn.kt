package com.qualevio.android

import java.io.File
import java.util.Collections

/** The server stand-in (stubs/server) on this machine, started once per test JVM over HTTPS on a free port. */
object StandIn {
    private val lines: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val process: Process by lazy {
        val pfx = File("target/tls/server.p12").absolutePath
        ProcessBuilder("node", "-r", File("src/test/resources/stand-in-hooks.js").absolutePath, "stubs/server/server.js", "--port", "0", "--pfx", pfx)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { p ->
                Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
                Thread { p.inputStream.bufferedReader().forEachLine { lines += it } }.apply { isDaemon = true }.start()
            }
    }

    /** The origin the app is pointed at (API and audio address). */
    val origin: String by lazy {
        process
        "https://localhost:" + await { lines.firstOrNull { it.startsWith("listening ") } }.removePrefix("listening ")
    }

    /** The reset token the stand-in "mailed" to this address. */
    fun resetToken(email: String): String = await { lines.lastOrNull { it.startsWith("mail to $email: reset token ") } }.substringAfterLast(' ')

    /** Test-only hook (src/test/resources/stand-in-hooks.js), e.g. "pay <username>". */
    fun command(line: String) {
        origin
        process.outputStream.apply { write("$line\n".toByteArray()); flush() }
        await { lines.firstOrNull { it == "done $line" } }
    }

    private fun <T : Any> await(find: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) { find()?.let { return it }; Thread.sleep(50) }
        error("stand-in gave no answer; its output: $lines")
    }
}
