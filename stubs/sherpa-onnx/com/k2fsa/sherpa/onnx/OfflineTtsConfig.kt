/*
 * A stand-in for the sherpa-onnx Kotlin API (com.k2fsa.sherpa.onnx), which is not served by Maven
 * Central: the configuration classes, with only the constructor parameters media/DownloadedSpeech
 * passes. Paths that name several files are joined with commas.
 */
package com.k2fsa.sherpa.onnx

class OfflineTtsKokoroModelConfig(
    val model: String,
    val voices: String,
    val tokens: String,
    val dataDir: String,
    val dictDir: String,
    val lexicon: String,
)

class OfflineTtsModelConfig(
    val kokoro: OfflineTtsKokoroModelConfig,
    val numThreads: Int,
    val debug: Boolean,
)

class OfflineTtsConfig(
    val model: OfflineTtsModelConfig,
    val ruleFsts: String,
    val maxNumSentences: Int,
)
