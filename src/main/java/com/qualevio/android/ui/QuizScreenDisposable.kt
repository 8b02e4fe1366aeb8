package com.qualevio.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Returned from a DisposableEffect, so leaving composition hands the three states to
 * stopQuizScreen.
 */
class QuizScreenDisposable(
    private val timeoutDelegate: MutableState<Int>,
    private val playerDelegate: MutableState<android.media.MediaPlayer?>,
    private val audioBusyDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() = stopQuizScreen(timeoutDelegate, playerDelegate, audioBusyDelegate)
}
