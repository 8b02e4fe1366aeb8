/*
 * Holds the offline voice download's screen state: busy follows a non-empty phase, and label names
 * the selected voice only once ready.
 */
package com.qualevio.android.media

data class ListeningVoiceState(
    val eligible: Boolean = false,
    val ready: Boolean = false,
    val selected: String = "female",
    /** Empty while idle. */
    val phase: String = "",
    val bytes: Long = 0,
    val total: Long = VoicePackage.BYTES,
    val error: String = "",
) { val busy: Boolean get() = phase.isNotEmpty(); val label: String get() = if (ready) VoicePackage.label(selected) else "尚未下载" }
