/*
 * Compose effect result that, on dispose, cancels any running preview job and then closes the
 * speech engine.
 */
package com.qualevio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.qualevio.android.media.SpeechEngine
import kotlinx.coroutines.Job

/** Отмена превью и освобождение [SpeechEngine] при dispose. */
class PreviewDisposer(
    private val speech: SpeechEngine,
    private val previewJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null job means no preview is running, so only the engine gets closed.
        previewJobState.value?.cancel()
        speech.close()
    }
}
