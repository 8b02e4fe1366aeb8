package com.qualevio.android.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun QuizScreen(model: SwiftViewModel) {
  val question = model.question
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val player = remember { mutableStateOf<MediaPlayer?>(null) }
  // Keyed on the question id so ended, error and busy flags reset for each question; player and
  // timeoutJob are not keyed and are cleared by the dispose below.
  var audioEnded = remember(question.text("id")) { mutableStateOf(false) }
  var audioError = remember(question.text("id")) { mutableStateOf("") }
  var audioBusy = remember(question.text("id")) { mutableStateOf(false) }
  var timeoutJob = remember { mutableStateOf<Job?>(null) }
  DisposableEffect(question.text("id")) {
    onDispose { stopQuizAudio(timeoutJob, player, audioBusy) }
  }
  Text(text = (model.quizIndex + 1).toString() + " / " + model.quiz.rows("questions").size + " · " + question.text("label"), color = TextMuted, fontSize = 14.sp)
  // An empty question list shows 0 rather than dividing by zero; index 2 of 5 shows 3/5 = 0.6.
  LinearProgressIndicator(progress = {
    if (model.quiz.rows("questions").isEmpty()) {
  0f
} else {
   (model.quizIndex + 1f) / model.quiz.rows("questions").size
}
  }, modifier = Modifier.fillMaxWidth())
  Panel {
  quizBody(model = model, question = question, audioBusy = audioBusy, audioError = audioError, audioEnded = audioEnded, scope = scope, timeoutJob = timeoutJob, player = player)
}
}
private fun readPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? {
  return state.value
}
private fun readAudioEnded(state: MutableState<Boolean>): Boolean {
  return state.value
}
private fun setAudioEnded(state: MutableState<Boolean>, boolean: Boolean) {
  state.value = boolean
}
private fun readAudioError(state: MutableState<String>): String {
  return state.value
}
private fun readAudioBusy(state: MutableState<Boolean>): Boolean {
  return state.value
}
private fun setAudioBusy(state: MutableState<Boolean>, boolean: Boolean) {
  state.value = boolean
}
private fun readTimeoutJob(state: MutableState<Job?>): Job? {
  return state.value
}
fun stopQuizAudio(timeoutJob: MutableState<Job?>, player: MutableState<MediaPlayer?>, audioBusy: MutableState<Boolean>) {
  readTimeoutJob(timeoutJob)?.cancel()
  setTimeoutJob(timeoutJob, null)
  // A failing release is ignored so the references and busy flag are still cleared.
  try {
  readPlayer(player)?.release()
} catch (exception: Throwable) {
  Unit
}
  setPlayer(player, null)
  setAudioBusy(audioBusy, false)
}
private fun playQuizAudio(question: JSONObject, model: SwiftViewModel, scope: CoroutineScope, timeoutJob: MutableState<Job?>, player: MutableState<MediaPlayer?>, audioBusy: MutableState<Boolean>, audioError: MutableState<String>, audioEnded: MutableState<Boolean>) {
  // Releases any earlier player and cancels its timeout first, so at most one player and one timer
  // exist.
  stopQuizAudio(timeoutJob, player, audioBusy)
  setAudioError(audioError, "")
  setAudioEnded(audioEnded, false)
  setAudioBusy(audioBusy, true)
  val next = MediaPlayer()
  // Stored before prepareAsync so the prepared, completion and error callbacks pass their identity
  // check.
  setPlayer(player, next)
  next.setOnPreparedListener { prepared -> onQuizPrepared(next, player, prepared) }
  next.setOnCompletionListener { completed -> onQuizCompleted(next, player, timeoutJob, audioBusy, audioEnded, completed) }
  next.setOnErrorListener { failed, what, extra -> onQuizError(next, player, timeoutJob, audioBusy, audioError, failed, what, extra) }
  try {
  val audio = question.text("audio")
  // A value starting with "http" is used as is; otherwise trailing slashes are trimmed from the
  // base, e.g. "m/" + "/a.mp3" gives "m/a.mp3".
  next.setDataSource(if (audio.startsWith("http")) audio else model.mediaBase.trimEnd('/') + audio)
  next.prepareAsync()
  // Gives up on this player if it is still current after 20 seconds.
  setTimeoutJob(timeoutJob, scope.launch {
  delay(20000L)
  // Callbacks and this timer belong to one player; comparing identity makes a replaced or released
  // player unable to start playback or clear the state of the one that superseded it.
  if (readPlayer(player) === next) {
  stopQuizAudio(timeoutJob, player, audioBusy)
  setAudioError(audioError, "音频播放超时，请重试或跳过本题。")
}
})
} catch (exception: Exception) {
  stopQuizAudio(timeoutJob, player, audioBusy)
  setAudioError(audioError, "音频未能播放，请重试或跳过本题。")
}
}
private fun onQuizPrepared(player: MediaPlayer, state: MutableState<MediaPlayer?>, prepared: MediaPlayer) {
  if (readPlayer(state) === player) {
  player.start()
}
}
private fun onQuizCompleted(player: MediaPlayer, state: MutableState<MediaPlayer?>, timeoutJob: MutableState<Job?>, audioBusy: MutableState<Boolean>, audioEnded: MutableState<Boolean>, completed: MediaPlayer) {
  if (readPlayer(state) === player) {
  stopQuizAudio(timeoutJob, state, audioBusy)
  setAudioEnded(audioEnded, true)
}
}
private fun onQuizError(player: MediaPlayer, state: MutableState<MediaPlayer?>, timeoutJob: MutableState<Job?>, audioBusy: MutableState<Boolean>, audioError: MutableState<String>, failed: MediaPlayer, what: Int, extra: Int): Boolean {
  if (readPlayer(state) === player) {
  stopQuizAudio(timeoutJob, state, audioBusy)
  setAudioError(audioError, "音频未能播放，请重试；仍失败可跳过，本题不判错。")
}
  // Returning true marks the error as handled, so MediaPlayer does not also call the completion
  // listener and set audioEnded.
  return true
}
