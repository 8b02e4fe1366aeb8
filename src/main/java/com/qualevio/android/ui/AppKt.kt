package com.qualevio.android.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.media.AudioHub
import com.qualevio.android.media.SpeechEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun SwiftApp(model: SwiftViewModel) {
    val context = LocalContext.current
    val speechEngine = remember { SpeechEngine() }
    val previewScope = rememberCoroutineScope()
    var previewJob by remember { mutableStateOf<Job?>(null) }
    var previewPlaying by remember { mutableStateOf(false) }

    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            model.importFile(uri, context.documentName(uri))
        }
    }

    // Plays the word once; on the study screen with looping on, repeats it after a pause.
    fun preview(word: JSONObject, accent: String) {
        val activeModel = model
        // Other audio and any running preview are stopped first, so only one playback is active.
        AudioHub.stop(context)
        previewJob?.cancel()
        speechEngine.stop()
        previewJob = previewScope.launch {
            previewPlaying = true
            try {
                speechEngine.word(word, accent, activeModel.mediaBase)
                while (activeModel.route == "study" && activeModel.studyLoop) {
                    delay(1200)
                    // Route and loop setting may change during the pause, and the job may be
                    // cancelled, so all are checked again before repeating.
                    if (!(activeModel.route == "study" && activeModel.studyLoop && isActive)) break
                    speechEngine.word(word, accent, activeModel.mediaBase)
                }
            } catch (error: Exception) {
                // Cancelling a preview, for example when another one starts, is not a failure and
                // must not be reported as an error.
                if (error is CancellationException) return@launch
                activeModel.setError(error.message ?: "播放失败")
            } finally {
                // Runs on success, error and cancellation alike, so the playing flag is always
                // cleared.
                previewPlaying = false
            }
        }
    }

}
