/*
 * Runs a foreground media service that reads the words of a study round aloud. Each word is spoken
 * a set number of times and spelled letter by letter, optionally followed by its meaning and one
 * example, while progress is reported to the server. A "play" intent must arrive first, because it
 * sets the API client, book and round that every other action reads. Playback runs in one
 * coroutine (task) and word jumps in another (selection); neither starts while the other is
 * active, and both report through publish, which updates AudioHub, the media session and the
 * notification. Loss of audio focus, a noisy-audio broadcast, the sleep timer and media buttons
 * all lead into pause or skip.
 */
package com.qualevio.android.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.PowerManager
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import com.qualevio.android.R
import com.qualevio.android.data.ApiClient
import com.qualevio.android.data.SessionVault
import com.qualevio.android.data.examplePairs
import com.qualevio.android.data.flag
import com.qualevio.android.data.json
import com.qualevio.android.data.listeningMeaning
import com.qualevio.android.data.number
import com.qualevio.android.data.rows
import com.qualevio.android.data.text

import java.util.ArrayDeque
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.update

import org.json.JSONObject

class ListeningService : Service() {
    /**
     * Main.immediate keeps every coroutine on the main thread, so intents, callbacks and both jobs
     * share the fields below without locking. SupervisorJob keeps one failing child from
     * cancelling its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Jump requests waiting for the selection coroutine. They are cleared whenever playback is
     * restarted or paused, or a jump fails.
     */
    private val pendingSelections = ArrayDeque<WordSelection>()
    private lateinit var engine: SpeechEngine
    private lateinit var audioManager: AudioManager
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var focus: AudioFocusRequest
    private lateinit var session: MediaSession
    /**
     * Playback loop started by playLoop.
     */
    private var task: Job? = null
    /**
     * Coroutine that drains pendingSelections.
     */
    private var selection: Job? = null
    /**
     * Sleep-timer coroutine set up by configureTimer.
     */
    private var timer: Job? = null
    private var api: ApiClient? = null
    private var media = ""
    private var book = ""
    private var bookName = ""
    private var round = JSONObject()
    private var prefs = JSONObject()
    private var index = 0
    /**
     * Elapsed-realtime milliseconds at which the current timed wake lock expires, or 0 when it has
     * been released.
     */
    private var wakeDeadline = 0L
    /**
     * Decoded once at 768 px and shared by the session metadata and the notification. The non-null
     * assertion throws if the drawable is missing.
     */
    private val artwork: Bitmap by lazy {
        getDrawable(R.drawable.ic_launcher)!!.toBitmap(768, 768)
    }

    /**
     * With relative false, value is an absolute word index; with relative true, it is a step such
     * as +1 or -1.
     */
    private data class WordSelection(val value: Int, val relative: Boolean)

    override fun onCreate() {
        super.onCreate()
        AudioHub.serviceRunning = true
        /**
         * The readiness callback sets only audible, using a compareAndSet retry loop so that
         * concurrent writes to other state fields are not lost.
         */
        engine = SpeechEngine(this, true) { ready ->
            flow@ while (true) {
                val old = AudioHub.state.value
                if (AudioHub.state.compareAndSet(old, old.copy(audible = ready))) break@flow
            }
        }
        audioManager = getSystemService(AudioManager::class.java)
        /**
         * Reference counting is off, so a single release drops the lock however many times
         * updateWakeLock has renewed it.
         */
        wakeLock = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QualeVio:Listening").apply { setReferenceCounted(false) }
        /**
         * Any negative focus change, transient or permanent, pauses playback; regaining focus
         * never resumes it automatically.
         */
        focus = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener { if (it < 0) pause() }.build()
        /**
         * The noisy-audio broadcast, sent for example when headphones are unplugged, pauses
         * playback through the unplugged receiver.
         */
        ContextCompat.registerReceiver(this, unplugged, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED)
        session = MediaSession(this, "QualeVio").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = playLoop()
                override fun onPause() = pause()
                override fun onStop() {
                    pause()
                    stopSelf()
                }
                override fun onSkipToNext() = skip(1)
                override fun onSkipToPrevious() = skip(-1)
            })
        }
        session.setSessionActivity(openAppIntent())
        session.isActive = true
        /**
         * The channel must exist before startForeground posts the notification on it; its low
         * importance keeps updates silent.
         */
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel("listening", "随身听", NotificationManager.IMPORTANCE_LOW))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent does nothing, and START_NOT_STICKY means the system will not recreate the
        // service after killing it.
        if (intent == null) return START_NOT_STICKY
        when (intent.action) {
            "play" -> {
                // Any running jump, queued jumps and playback are torn down first, so that no old
                // coroutine keeps going with the round that is about to be replaced.
                selection?.cancel()
                selection = null
                pendingSelections.clear()
                task?.cancel()
                engine.stop()
                // The base, media, book and round extras are required, and each missing one
                // throws; prefs falls back to an empty object.
                api = ApiClient(SessionVault(this), intent.getStringExtra("base")!!)
                media = intent.getStringExtra("media")!!
                book = intent.getStringExtra("book")!!
                bookName = intent.getStringExtra("bookName").orEmpty()
                round = JSONObject(intent.getStringExtra("round")!!)
                prefs = JSONObject(intent.getStringExtra("prefs") ?: "{}")
                index = intent.getIntExtra("index", 0)
                configureTimer(prefs.number("timer"))
                // Notification id 20 is the same one that publish re-posts, so every update
                // replaces this foreground notification.
                startForeground(20, notification())
                playLoop()
            }
            "pause" -> pause()
            "resume" -> playLoop()
            "next" -> skip(1)
            "previous" -> skip(-1)
            "select" -> selectWord(intent.getIntExtra("index", 0), relative = false)
            "stop" -> stopSelf()
            "settings" -> {
                val next = JSONObject(intent.getStringExtra("prefs") ?: "{}")
                // The timer is restarted only when its minutes change, so other settings changes
                // keep the countdown running. playLoop reads prefs anew for each word.
                if (next.number("timer") != prefs.number("timer")) configureTimer(next.number("timer"))
                prefs = next
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * An index out of range yields an empty object whose id is blank, and a blank id ends the play
     * loop.
     */
    private fun current() = round.rows("words").getOrNull(index) ?: JSONObject()

    /**
     * Zero or negative minutes only cancel the timer. For example, 15 waits 900,000 ms, then
     * pauses and stops the service.
     */
    private fun configureTimer(minutes: Int) {
        timer?.cancel()
        timer = null
        if (minutes > 0) timer = scope.launch {
            delay(minutes * 60_000L)
            pause()
            stopSelf()
        }
    }

    /**
     * For example, index 2 in a 10-word round gives "<book> · 3/10".
     */
    private fun mediaSubtitle() = "${bookName.ifBlank { "随身听" }} · ${index + 1}/${round.rows("words").size}"

    private fun publish(playing: Boolean, error: String = "") {
        // AudioHub is written first, because notification() at the end of this method reads
        // playing back from it.
        // Only the player's own fields are replaced; audible and voiceRequest stay as set.
        AudioHub.state.update { it.copy(playing = playing, index = index, round = round, error = error, book = book) }
        updateWakeLock(playing)
        // Focus is given up on every non-playing publish, including jumps made while paused.
        if (!playing) audioManager.abandonAudioFocusRequest(focus)
        var capabilities =
            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or
            PlaybackState.ACTION_PLAY_PAUSE
        if (index > 0) capabilities = capabilities or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        // Next stays enabled at the last word while the server reports words remaining, because
        // skipping past the end fetches a new round.
        if (index + 1 < round.rows("words").size || round.number("remaining") > 0) {
            capabilities = capabilities or PlaybackState.ACTION_SKIP_TO_NEXT
        }
        session.setMetadata(MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, current().text("word", "QualeVio 随身听"))
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, current().text("word", "QualeVio 随身听"))
            .putString(MediaMetadata.METADATA_KEY_ARTIST, mediaSubtitle())
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, mediaSubtitle())
            .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, "QualeVio 随身听")
            .putString(MediaMetadata.METADATA_KEY_ALBUM, bookName.ifBlank { "QualeVio" })
            .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
            .build())
        session.setPlaybackState(PlaybackState.Builder()
            .setActions(capabilities)
            .setState(
                if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
                PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                if (playing) 1f else 0f)
            .build())
        getSystemService(NotificationManager::class.java).notify(20, notification())
    }

    private fun updateWakeLock(playing: Boolean) {
        if (playing) {
            val now = SystemClock.elapsedRealtime()
            // For example, a lock acquired at t=0 gets a deadline of 600,000. Calls made before
            // 540,000 return here, and any later call renews the lock for another ten minutes.
            if (wakeLock.isHeld && now < wakeDeadline - 60_000) return
            // Renew the timed lock once less than a minute of it is left.
            wakeLock.acquire(10 * 60_000L)
            wakeDeadline = now + 10 * 60_000L
        } else {
            if (wakeLock.isHeld) wakeLock.release()
            wakeDeadline = 0L
        }
    }

    /**
     * Reopens the app's launch activity when the notification or the session is tapped.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        packageManager.getLaunchIntentForPackage(packageName),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Using name.hashCode() as the request code gives each action its own PendingIntent; with a
     * shared code, FLAG_UPDATE_CURRENT would overwrite the action of one with another's.
     */
    private fun action(name: String, title: String, icon: Int): Notification.Action =
        Notification.Action.Builder(
            Icon.createWithResource(this, icon),
            title,
            PendingIntent.getService(
                this,
                name.hashCode(),
                Intent(this, ListeningService::class.java).setAction(name),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        ).build()

    /**
     * The compact view shows actions 0 to 2 (previous, play or resume, next). The middle button is
     * chosen from the playing flag last published.
     */
    private fun notification(): Notification {
        val playing = AudioHub.state.value.playing
        return Notification.Builder(this, "listening")
            .setStyle(Notification.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0, 1, 2))
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(artwork)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentTitle(current().text("word", "QualeVio 随身听"))
            .setContentText(mediaSubtitle())
            .setOngoing(playing)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openAppIntent())
            .addAction(action("previous", "上一词", R.drawable.ic_media_previous))
            .addAction(
                if (playing) action("pause", "暂停", R.drawable.ic_media_pause)
                else action("resume", "播放", R.drawable.ic_media_play)
            )
            .addAction(action("next", "下一词", R.drawable.ic_media_next))
            .build()
    }

    private val unplugged = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = pause()
    }

    /**
     * Jumps, playback and speech are stopped before focus is abandoned and the paused state is
     * published, so nothing resumes speaking afterwards.
     */
    internal fun pause() {
        selection?.cancel()
        selection = null
        pendingSelections.clear()
        task?.cancel()
        task = null
        engine.stop()
        audioManager.abandonAudioFocusRequest(focus)
        publish(false)
    }

    private fun skip(delta: Int) = selectWord(delta, relative = true)

    /**
     * Queues a jump to a word (absolute index or relative step) and applies queued jumps
     * one after another, fetching a new round when stepping past the end.
     */
    private fun selectWord(value: Int, relative: Boolean) {
        // Absolute indexes out of range are dropped. Relative steps are always queued and clamped
        // later.
        if (!relative && (value < 0 || value >= round.rows("words").size)) return
        // Captured before playback is stopped, so that playback resumes after the queued jumps
        // when it was running.
        val wasPlaying = AudioHub.state.value.playing
        task?.cancel()
        task = null
        engine.stop()
        pendingSelections.addLast(WordSelection(value, relative))
        publish(wasPlaying)
        // A running processor picks up the new request, so rapid presses add up: two next presses
        // from index 3 land on 5.
        if (selection?.isActive == true) return
        selection = scope.launch {
            try {
                while (pendingSelections.isNotEmpty()) {
                    val requested = pendingSelections.removeFirst()
                    val target = if (requested.relative) index + requested.value else requested.value
                    // For example, a next press at index 9 of a 10-word round with remaining > 0
                    // fetches a new round and starts it at 0. With remaining at 0, the index is
                    // clamped to 9; previous at index 0 stays at 0.
                    if (requested.relative && requested.value > 0 && target >= round.rows("words").size && round.number("remaining") > 0) {
                        round = api!!.request("/listening/round", "POST", json("book" to book))
                        index = 0
                    } else {
                        index = target.coerceIn(0, (round.rows("words").size - 1).coerceAtLeast(0))
                    }
                    // An empty round has nothing to play, so the queue is dropped and the service
                    // reports paused.
                    if (round.rows("words").isEmpty()) {
                        pendingSelections.clear()
                        publish(false)
                        selection = null
                        return@launch
                    }
                    // Reports the new position without marking any word completed.
                    progress(null)
                    publish(wasPlaying)
                }
                // selection must be cleared before playLoop is called, because playLoop refuses to
                // start while selection is active.
                selection = null
                if (wasPlaying) playLoop()
            } catch (error: CancellationException) {
                // Rethrowing lets cancellation from pause or play end the coroutine instead of
                // being reported as an error.
                throw error
            } catch (error: Exception) {
                pendingSelections.clear()
                selection = null
                publish(false, error.message ?: "切换单词失败，请重试")
            }
        }
    }

    /**
     * Sends the current position to the server. When completed names a word not yet heard, that
     * word is marked heard and remaining drops by one, never below 0. For example, remaining 3
     * becomes 2, and the same word completed again changes nothing. With api null, no request is
     * sent.
     */
    private suspend fun progress(completed: String?) {
        api?.request("/listening/progress", "PUT", json("book" to book, "roundId" to round.text("roundId"), "wordId" to current().text("id"), "completedWordId" to completed))
        if (completed != null) round.rows("words").find { it.text("id") == completed }?.takeIf { !it.flag("heard") }?.let {
            it.put("heard", true)
            round.put("remaining", (round.number("remaining") - 1).coerceAtLeast(0))
        }
    }
    private fun playLoop() {
        // Only one playback loop runs at a time, and none starts while jumps are still being
        // applied.
        if (task?.isActive == true) return
        if (selection?.isActive == true) return
        if (audioManager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            publish(false, "无法获取音频播放权限，请稍后再试")
            return
        }
        task = scope.launch {
            try {
                // Continues until the job is cancelled or the index points past the words.
                while (isActive && current().text("id").isNotBlank()) {
                    // prefs is snapshotted once per word, so settings changed mid-word apply from
                    // the next word.
                    val wordPrefs = prefs
                    publish(true)
                    progress(null)
                    val currentRow = current()
                    val accent = wordPrefs.text("accent", "us")
                    val locale = if (accent == "uk") "en-GB" else "en-US"
                    val rate = wordPrefs.optDouble("rate", 1.0).toFloat()
                    // The number of repeats defaults to 2 and is clamped to 1–3.
                    val repeat = wordPrefs.number("repeat", 2).coerceIn(1, 3)
                    repeat(repeat) { engine.word(currentRow, accent, media, rate) }
                    // Spell the word letter by letter; letters outside a-z stop playback.
                    for (character in currentRow.text("word").lowercase()) {
                        when {
                            character in 'a'..'z' -> {
                                // Builds a single-letter row whose "audio_<accent>" key points at
                                // that letter's clip, so the same word() call plays it.
                                engine.word(
                                    json(
                                        "word" to character.toString(),
                                        "audio_$accent" to "/media/alphabet/v1/${character}_$accent.mp3"
                                    ),
                                    accent,
                                    media,
                                    rate
                                )
                                delay(180)
                            }
                            // Only letters outside a–z throw. Digits, spaces and punctuation are
                            // skipped, because this when has no else branch.
                            character.isLetter() -> throw IllegalStateException("当前词含暂不支持的拼读字符，请手动切换；不会记为完整听过")
                        }
                    }
                    if (wordPrefs.flag("details", true)) {
                        engine.text(listeningMeaning(currentRow), "zh-CN", rate)
                        examplePairs(currentRow).take(1).forEach { engine.text(it.first, locale, rate); engine.text(it.second, "zh-CN", rate) }
                    }
                    // Completion is recorded only after the whole reading, so an interrupted word
                    // is not counted as heard.
                    progress(currentRow.text("id"))
                    // "word" repeats the same word, "round" wraps within the round, and any other
                    // value advances and then fetches the next round.
                    val order = wordPrefs.text("order", "sequence")
                    // The gap is given in seconds: the default 2 gives 2000 ms.
                    val interval = wordPrefs.number("gap", 2) * 1000L
                    when {
                        order == "word" -> delay(interval)
                        order == "round" -> {
                            delay(interval)
                            // For example, index 9 in a 10-word round wraps to 0. The loop
                            // condition ensures the round is not empty here.
                            index = (index + 1) % round.rows("words").size
                        }
                        index + 1 < round.rows("words").size -> {
                            delay(interval)
                            index += 1
                        }
                        // At the end of the round, a new one is fetched only when autoNext is on
                        // (the default) and the server still reports words remaining; otherwise
                        // the loop ends.
                        wordPrefs.flag("autoNext", true) && round.number("remaining") > 0 -> {
                            delay(2000)
                            round = api!!.request("/listening/round", "POST", json("book" to book))
                            index = 0
                        }
                        else -> break
                    }
                }
                publish(false)
            } catch (error: CancellationException) {
                throw error
            } catch (_: MissingChineseVoice) {
                ListeningVoices.get(this@ListeningService).missing()
                publish(false)
                while (true) {
                    val old = AudioHub.state.value
                    if (AudioHub.state.compareAndSet(old, old.copy(
                            voiceRequest = SystemClock.elapsedRealtimeNanos()))) break
                }
            } catch (error: Exception) {
                publish(false, error.message ?: "播放失败，请重试")
            }
        }
    }

    override fun onDestroy() {
        AudioHub.serviceRunning = false
        // Cancelling the jobs and the scope before closing the engine stops coroutines from
        // speaking through a closed engine. The lock, focus, receiver and session are then
        // released.
        task?.cancel(); timer?.cancel(); scope.cancel(); engine.close(); updateWakeLock(false); audioManager.abandonAudioFocusRequest(focus); unregisterReceiver(unplugged); session.release()
        while (true) {
            val old = AudioHub.state.value
            // A retry loop clears playing and audible without overwriting other state fields
            // changed concurrently.
            if (AudioHub.state.compareAndSet(old, old.copy(playing = false, audible = false))) break
        }
        super.onDestroy()
    }
}
