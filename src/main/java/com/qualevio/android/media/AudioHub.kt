/*
 * Sends playback commands to ListeningService as intents, each tagged with an action string, and
 * holds a shared AudioState flow for observers. play starts the service in the foreground and
 * passes the round and prefs JSON as strings, which the receiver has to parse back. stop stops the
 * service and also clears the playing and audible flags itself.
 */
package com.qualevio.android.media

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

object AudioHub {
    val state = MutableStateFlow(AudioState())
    @Volatile internal var serviceRunning = false
    fun play(context: Context, base: String, media: String, book: String, round: JSONObject, index: Int, prefs: JSONObject, bookName: String = "") {
        ContextCompat.startForegroundService(context, Intent(context, ListeningService::class.java).setAction("play").putExtra("base", base).putExtra("media", media).putExtra("book", book).putExtra("bookName", bookName).putExtra("round", round.toString()).putExtra("index", index).putExtra("prefs", prefs.toString()))
    }
    fun command(context: Context, action: String) {
        context.startService(Intent(context, ListeningService::class.java).setAction(action))
    }
    fun select(context: Context, index: Int) {
        context.startService(Intent(context, ListeningService::class.java).setAction("select").putExtra("index", index))
    }
    fun updateSettings(context: Context, prefs: JSONObject) {
        // Settings are sent only while serviceRunning is true; otherwise nothing happens, so this
        // call never starts the service.
        if (serviceRunning) context.startService(Intent(context, ListeningService::class.java).setAction("settings").putExtra("prefs", prefs.toString()))
    }
    fun stop(context: Context) {
        context.stopService(Intent(context, ListeningService::class.java))
        state.update { it.copy(playing = false, audible = false) }
    }
}
