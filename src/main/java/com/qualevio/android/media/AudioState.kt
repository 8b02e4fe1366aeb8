/*
 * Immutable snapshot of playback state; the defaults describe an idle player with an empty round.
 */
package com.qualevio.android.media

import org.json.JSONObject

data class AudioState(val playing: Boolean = false, val index: Int = 0, val round: JSONObject = JSONObject(), val error: String = "", val book: String = "", val audible: Boolean = false, val voiceRequest: Long = 0L)
