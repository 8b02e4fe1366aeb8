/*
 * A stand-in for the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx), which is not served by Maven
 * Central: the offline speech generator with only the members media/DownloadedSpeech uses. It renders
 * no speech and loads no native library. It checks that every file and folder the config names
 * exists, then hands the callback generated samples computed from the text: a short tone for each
 * letter or digit (its pitch taken from the character and the speaker id) and silence for any other
 * character, each shortened by speed. The callback returns 0 to stop.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.PI
import kotlin.math.sin

class OfflineTts(config: OfflineTtsConfig) {
    private var released = false

    init {
        val kokoro = config.model.kokoro
        val files = listOf(kokoro.model, kokoro.voices, kokoro.tokens) + kokoro.lexicon.split(",") + config.ruleFsts.split(",")
        files.filter { it.isNotBlank() }.forEach { require(File(it).isFile) { "model file not found: $it" } }
        listOf(kokoro.dataDir, kokoro.dictDir).forEach { require(File(it).isDirectory) { "model folder not found: $it" } }
    }

    fun sampleRate(): Int = 24_000

    fun generateWithCallback(text: String, sid: Int, speed: Float, callback: (FloatArray) -> Int) {
        check(!released) { "OfflineTts has been released" }
        require(speed > 0f) { "speed must be positive" }
        // 120 ms of samples per character at speed 1.
        val length = (sampleRate() * 0.12f / speed).toInt()
        for (character in text) {
            val samples = FloatArray(length)
            if (character.isLetterOrDigit()) {
                val pitch = 160.0 + (character.code + sid * 7) % 48 * 10.0
                for (i in samples.indices) samples[i] = (0.2 * sin(2 * PI * pitch * i / sampleRate())).toFloat()
            }
            if (callback(samples) == 0) return
        }
    }

    fun release() {
        released = true
    }
}
