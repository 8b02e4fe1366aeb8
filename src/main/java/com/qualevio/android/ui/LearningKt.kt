package com.qualevio.android.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.flag
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.json.JSONObject

// Panel content of the quiz screen: prompt, answer input, feedback and navigation buttons.
@Composable
internal fun ColumnScope.quizPanel(
    model: SwiftViewModel,
    question: JSONObject,
    playingQuizAudio: MutableState<Boolean>,
    quizAudioError: MutableState<String>,
    quizAudioFailed: MutableState<Boolean>,
    scope: CoroutineScope,
    audioJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
) {
    val kind = text(model.quiz, "kind")
    Heading(if (kind == "vocabulary") "词汇水平基础测试" else if (kind == "mistakes") "错题测验" else "单元测验")
    if (text(question, "audio").isNotBlank()) {
        Primary(if (playingQuizAudio.value) "重新播放" else "播放题目音频", { playQuizAudio(question, model, scope, audioJob, player, playingQuizAudio, quizAudioError, quizAudioFailed) }, enabled = !model.busy && !model.quizChecked, testTag = if (playingQuizAudio.value) null else "learn_play")
        if (quizAudioError.value.isNotBlank()) Text(quizAudioError.value, color = MaterialTheme.colorScheme.error)
    } else if (text(question, "type") == "choice") {
        Text(text(question, "word"), color = textInk, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
    } else FoldText(text(question, "meaning"), 3, text(question, "id"), 17.sp, FoldStyle.Quiz)
    rows(question, "options").forEachIndexed { index, option -> QuizChoice(text(option, "text"), index, model.answer == text(option, "id"), !model.quizChecked && !model.busy, "${model.quizIndex}:$index") { model.quizDraft(text(option, "id")) } }
    // No options means a typed answer.
    if (rows(question, "options").isEmpty()) Field("你的英文答案", model.answer, { model.quizDraft(it) }, keyboardType = KeyboardType.Ascii, enabled = !model.quizChecked && !model.busy)
    if (model.quizChecked) {
        // Falls back to an empty object so the flag and text lookups below still have an object to
        // read.
        val feedback = model.quizFeedback ?: JSONObject()
        // Skipped is checked before the vocabulary branch, so a skipped vocabulary question shows
        // the skip notice.
        if (flag(feedback, "skipped")) Text("已跳过，本题不判错，结果中单独列出。")
        else if (text(model.quiz, "kind") == "vocabulary") Text("答案已保存，整卷提交后显示结果。")
        else {
            Text(if (flag(feedback, "correct")) "回答正确" else "回答错误", color = if (flag(feedback, "correct")) teal else MaterialTheme.colorScheme.error)
            if (flag(feedback, "assisted")) Text("近期已显示过该词答案，本次为辅助练习，对应错题保留。", color = textMuted, fontSize = 12.sp)
            Text(text(feedback, "word"), fontWeight = FontWeight.Bold)
            // The "feedback:" prefix keeps this fold key apart from the prompt's fold, which uses
            // the bare question id.
            FoldText(text(feedback, "meaning"), 3, "feedback:${text(question, "id")}", 17.sp, FoldStyle.Quiz)
        }
        // On the last question the button submits, e.g. 10 questions: index 9 + 1 == 10.
        Primary(if (model.quizIndex + 1 == rows(model.quiz, "questions").size) "提交试卷" else "下一题", { stopQuizAudio(audioJob, player, playingQuizAudio); model.nextQuestion() }, enabled = !model.busy)
    } else {
        Primary("确认答案", { stopQuizAudio(audioJob, player, playingQuizAudio); model.confirmQuiz() }, enabled = !model.busy && model.answer.isNotBlank() && (text(question, "audio").isBlank() || quizAudioFailed.value))
        // Skipping is offered only for audio questions after an audio error has been shown.
        if (text(question, "audio").isNotBlank() && quizAudioError.value.isNotBlank()) SmallButton("音频故障，跳过本题", { stopQuizAudio(audioJob, player, playingQuizAudio); model.confirmQuiz(true) }, enabled = !model.busy)
    }
}

@Composable
fun ResultScreen(vm: SwiftViewModel) {
    Panel { resultPanel(vm) }
}
