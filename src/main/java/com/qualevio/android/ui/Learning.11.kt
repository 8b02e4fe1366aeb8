package com.qualevio.android.ui

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualevio.android.SwiftViewModel
import kotlinx.coroutines.Job

/**
 * Declared on ColumnScope, so it can only be called inside a Column, which stacks these children
 * vertically.
 */
@Composable
private fun ColumnScope.AdventureCard(model: SwiftViewModel) {
    Heading("单词冒险", "用一场小挑战，巩固今天学过的词。")
    Box(Modifier.fillMaxWidth().height(180.dp).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
        Glyph("adventure", Modifier.size(72.dp), MaterialTheme.colorScheme.primary)
    }
    Text("答对一道题，前进一步。完成后查看服务端成绩与错题。", color = textMuted)
    // The button stays disabled while model.busy is true, so repeated taps cannot start another
    // quiz while the model is busy.
    Primary("开始挑战", { model.startQuiz() }, enabled = !model.busy)
}

/**
 * Assigning the state value recomposes any composable that reads it.
 */
private fun setQuizPlayer(state: MutableState<MediaPlayer?>, player: MediaPlayer?) {
    state.value = player
}

private fun setQuizText(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun setQuizJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}
