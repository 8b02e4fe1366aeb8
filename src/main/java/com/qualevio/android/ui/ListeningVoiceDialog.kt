/*
 * Shows a modal dialog for choosing a female or male reading voice, previewing bundled MP3
 * samples, and either applying the choice or downloading the voice pack first. The repository's
 * download state and AudioHub's playback state are collected as Compose state, so every label,
 * enabled flag and progress bar recomputes when those flows emit. Preview audio lives in one
 * remembered MediaPlayer slot that stopPlayback, listen and dismiss all share, and each new
 * preview replaces and releases the previous player. The slot is released again when the dialog
 * leaves composition.
 */
package com.qualevio.android.ui

import android.media.MediaPlayer
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.ListeningVoices

@Composable
fun ListeningVoiceDialog(
    repository: ListeningVoices,
    onDismiss: () -> Unit,
    initialSelection: String? = null,
) {
    val context = LocalContext.current
    val state by repository.state.collectAsState()
    val audioState by AudioHub.state.collectAsState()
    // The initial selection is used only if it is exactly "female" or "male"; anything else,
    // including null, falls back to the repository's stored selection. rememberSaveable keeps the
    // pick across configuration changes, and later changes to state.selected do not reset it.
    var selected by rememberSaveable {
        mutableStateOf(
            initialSelection?.takeIf { it == "female" || it == "male" } ?: state.selected,
        )
    }
    // Key of the sample now previewing, or "" when none; it drives the preview button's text and
    // icon.
    var playing by remember { mutableStateOf("") }
    var playError by remember { mutableStateOf("") }
    // Kept as a MutableState holder rather than a delegate, so the local functions, the player
    // callbacks and onDispose all read and write the same slot.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    // Keyed on Unit, so onDispose runs once, when the dialog leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            player.value?.release()
            player.value = null
        }
    }
    fun stopPlayback() {
        player.value?.apply {
            // stop() throws IllegalStateException on a player that is not yet prepared, which is
            // common right after listen; catching it lets release() still run.
            runCatching { stop() }
            release()
        }
        player.value = null
        playing = ""
    }
    fun dismiss() {
        stopPlayback()
        // Closing also cancels any repository work, so an active download is paused rather than
        // left running.
        repository.cancel()
        onDismiss()
    }
    // Stops any earlier preview first, so at most one player exists. Example: tapping the male
    // sample while the female one plays releases the female player, and its pending callbacks then
    // see player.value !== it and do nothing.
    fun listen(key: String) {
        stopPlayback()
        playError = ""
        try {
            val next = MediaPlayer()
            // Stored before preparation so the identity checks in the listeners below match this
            // player.
            player.value = next
            playing = key
            // Opens the asset voices/<key>.mp3, e.g. voices/male.mp3, by its offset and length.
            context.assets.openFd("voices/$key.mp3").use { item ->
                next.setDataSource(
                    item.fileDescriptor,
                    item.startOffset,
                    item.declaredLength,
                )
            }
            // Callbacks from a player that has since been replaced are ignored.
            next.setOnPreparedListener { if (player.value === next) it.start() }
            next.setOnCompletionListener { if (player.value === next) stopPlayback() }
            next.setOnErrorListener { _, _, _ ->
                if (player.value === next) {
                    stopPlayback()
                    playError = "试听未能播放，请重试"
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // Returns at once; playback starts in the prepared listener.
            next.prepareAsync()
        } catch (_: Exception) {
            // Any failure while creating the player, opening the asset or setting the source
            // releases the partial player and shows the retry message.
            stopPlayback()
            playError = "试听未能播放，请重试"
        }
    }
    // With an empty onDismissRequest and back and outside taps disabled, the only ways out are the
    // two buttons.
    AlertDialog(
        onDismissRequest = {},
        modifier = Modifier.testTag("listening-voice-dialog"),
        title = { Text(if (state.ready) "选择朗读语音" else "下载朗读语音（TTS）", fontSize = 20.sp) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (state.ready) {
                        "当前：${state.label}。男女声共用语音包，切换无需重新下载。"
                    } else {
                        "当前手机缺少可用的中文朗读语音。试听后选择一种，下载即可使用。"
                    },
                    color = textInk,
                    fontSize = 14.sp,
                    lineHeight = 22.sp,
                )
                listOf(
                    "female" to "自然女声",
                    "male" to "沉稳男声",
                ).forEach { (key, label) ->
                    Surface(
                        onClick = { if (!state.busy) selected = key },
                        shape = MaterialTheme.shapes.medium,
                        border = BorderStroke(
                            1.dp,
                            if (selected == key) blue else border,
                        ),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = selected == key,
                                onClick = { selected = key },
                                enabled = !state.busy,
                            )
                            Text(label, Modifier.weight(1f), fontSize = 15.sp)
                            // Disabled while AudioHub reports playback, so a preview never
                            // overlaps the main listening audio.
                            SmallButton(
                                if (playing == key) "停止试听" else "试听",
                                {
                                    if (playing == key) stopPlayback() else listen(key)
                                },
                                enabled = !audioState.playing,
                                icon = if (playing == key) "learn_pause" else "learn_play",
                            )
                        }
                    }
                }
                Text(
                    if (audioState.playing) {
                        "正在收听，暂停后可试听。切换音色不改变播放状态。"
                    } else {
                        "试听无需下载，不依赖手机系统 TTS。"
                    },
                    color = textMuted,
                    fontSize = 12.sp,
                )
                if (!state.ready) {
                    // Integer division by 1048576 shows whole MiB, e.g. 157286400 bytes gives 150
                    // MB; anything under 1 MiB shows 0.
                    Text(
                        "语音资源和本机朗读引擎约 ${state.total / 1048576L} MB，建议使用 Wi‑Fi。" +
                            "请预留约500M空间。",
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                }
                if (state.busy) {
                    // Example: 52428800 of 157286400 bytes gives about 0.33; clamping keeps
                    // overshoot within 0..1.
                    LinearProgressIndicator(
                        progress = {
                            if (state.total > 0L) {
                                (state.bytes.toFloat() / state.total)
                                    .coerceIn(0f, 1f)
                            } else {
                                // With a total of 0 the ratio cannot be computed, so the bar shows
                                // full.
                                1f
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        "${state.phase} · ${state.bytes / 1048576L} / " +
                            "${state.total / 1048576L} MB",
                        fontSize = 13.sp,
                    )
                    // Same cancel as dismiss, but the dialog stays open.
                    SmallButton("暂停下载（保留进度）", repository::cancel)
                }
                if (state.ready && !audioState.playing) {
                    Text(
                        "语音已就绪，返回后点击播放继续收听。",
                        color = textMuted,
                        fontSize = 13.sp,
                    )
                }
                if (state.error.isNotBlank()) {
                    Text(state.error, color = MaterialTheme.colorScheme.error)
                }
                if (playError.isNotBlank()) {
                    Text(playError, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    stopPlayback()
                    if (state.ready) {
                        // When ready, applying only records the choice and closes; otherwise
                        // downloadAndSelect runs and the dialog stays open to show progress.
                        repository.select(selected)
                        onDismiss()
                    } else {
                        repository.downloadAndSelect(selected)
                    }
                },
                enabled = !state.busy,
            ) {
                Text(
                    when {
                        state.ready -> "使用${if (selected == "male") "男声" else "女声"}"
                        // Bytes above zero before the pack is ready mean a partial download, so
                        // the label offers to continue.
                        state.bytes > 0L -> "继续下载并使用"
                        else -> "下载并使用"
                    },
                )
            }
        },
        dismissButton = {
            TextButton(onClick = ::dismiss) {
                Text(
                    when {
                        // Busy is tested before ready, so a running operation always shows the
                        // pause label.
                        state.busy -> "暂停并退出"
                        state.ready -> "关闭"
                        else -> "暂不下载"
                    },
                )
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
