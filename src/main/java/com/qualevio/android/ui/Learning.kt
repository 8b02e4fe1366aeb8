/*
 * Compose screens for studying, listening, quizzing, quiz results and the adventure mode, all
 * driven by one SwiftViewModel. Each screen reads plain JSONObject payloads from the view model
 * through the data helpers and sends taps back as view-model calls such as rate, startStudy,
 * quizDraft, confirmQuiz and nextQuestion. Quiz audio is the one piece of local state with its own
 * lifecycle: QuizScreen keeps the MediaPlayer, a timeout Job, a busy flag, an error text and an
 * ended flag in MutableState and passes them down to quizPanel. playQuizAudio, the player
 * callbacks and stopQuizAudio all act on that shared state. Each callback first checks that its
 * player is still the current one. stopQuizAudio also runs before every answer confirmation or
 * move to the next question, and whenever QuizScreenDisposable is disposed.
 */
package com.qualevio.android.ui

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.examplePairs
import com.qualevio.android.data.flag
import com.qualevio.android.data.json
import com.qualevio.android.data.number
import com.qualevio.android.data.objectAt
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import com.qualevio.android.media.AudioHub
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Two underlined tabs. The selected index chooses the colour and the underline, and a tap reports
 * the tab's position through onSelect.
 */
@Composable
fun StudyDetailTabs(selected: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    // The theme counts as dark when the surface luminance is below one half. For example, a
    // surface with luminance 0.1 gets the lighter blue and grey tones.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .testTag("study-detail-tabs"),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The label's position is both the value passed to onSelect and the suffix of the test
        // tag, so reordering the labels changes what callers receive.
        listOf("释义与例句", "个人笔记").forEachIndexed { index, label ->
            val isSelected = selected == index
            val tabColor = Color(
                if (isSelected) {
                    if (isDark) 0xFF93B4FF else 0xFF2563EB
                } else {
                    if (isDark) 0xFFC5D1E2 else 0xFF64748B
                }
            )

            // drawBehind comes before padding in the chain, so it draws over the full 44dp box.
            // The bottom padding only lifts the text above the underline.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    // Underline indicator along the bottom edge of the selected tab
                    .drawBehind {
                        // The underline takes the bottom 2dp of the box. In a 44dp box it spans
                        // from 42dp down to 44dp, across the full tab width.
                        if (isSelected) {
                            drawRect(
                                color = tabColor,
                                topLeft = Offset(0f, size.height - 2.dp.toPx()),
                                size = Size(size.width, 2.dp.toPx())
                            )
                        }
                    }
                    .selectable(
                        selected = isSelected,
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Tab,
                        onClick = { onSelect(index) }
                    )
                    .testTag("study-detail-tab-$index")
                    .padding(bottom = 10.dp),
                contentAlignment = Alignment.BottomStart
            ) {
                Text(
                    text = label,
                    color = tabColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 20.sp
                )
            }
        }
    }
}

/**
 * A counter and a book selector. The listening flag switches between listening and study state,
 * both for the counter and for the book being changed.
 */
@Composable
fun LearningBookPicker(vm: SwiftViewModel, listening: Boolean = false) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // In listening mode the counter is listenIndex plus one over the number of words, or 0
        // when the list is empty, so an empty list reads "0 / 0". In study mode it is studyCursor
        // plus one over the study total.
        Box(modifier = Modifier.width(95.dp).height(48.dp).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { Text(if (listening) "${(if (rows(vm.listen, "words").isEmpty()) 0 else vm.listenIndex + 1)} / ${rows(vm.listen, "words").size}" else "${vm.studyCursor + 1} / ${number(vm.study, "total")}", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) }
        val book = if (listening) vm.listeningBook else vm.studyBook
        // Review and weak-word sessions offer an extra "all books" entry with an empty id
        val collectionOptions = if (!listening && vm.studyKind in setOf("review", "weak")) listOf("" to if (vm.studyKind == "review") "全部复习词书" else "全部生词词书") else emptyList()
        // After any all-books entry come the books whose can_new flag holds, each as an id and
        // name pair.
        val options = collectionOptions + vm.books.filter { flag(it, "can_new", true) }.map { text(it, "id") to text(it, "name") }
        // The callback is remembered per context, mode and view model, so SelectField receives the
        // same lambda across recompositions. Choosing a listening book first stops AudioHub
        // playback. Choosing a study book restarts the study session with the current kind and the
        // chosen id, which may be the empty all-books id.
        val selectBook = remember(context, listening, vm) {
            {
                id: String ->
                if (listening) { AudioHub.stop(context); vm.selectListeningBook(id) } else vm.startStudy(vm.studyKind, id)
            }
        }
        SelectField("", book, options, selectBook, Modifier.weight(1f), if (listening) "随身听词书" else "学习词书")
    }
}

/**
 * The study page: mode tabs and the book picker unless pure focus is on, then either a waiting
 * message or the study card.
 */
@Composable
fun ColumnScope.StudyScreen(vm: SwiftViewModel, play: (JSONObject, String) -> Unit) {
    val word = vm.studyWord
    // The study setting 自动显示释义: in meaning mode each word opens with its meaning shown.
    LaunchedEffect(text(word, "id"), vm.mode, vm.autoMeaning) { if (vm.autoMeaning && vm.mode == "meaning") vm.revealed = true }
    if (!vm.pureFocus) {
        // The mode strings and the tab labels are matched by position. The selected index comes
        // from indexOf, which gives -1 for a mode not in the list. A tap maps the index back to
        // the string at the same position, so both lists must stay in the same order.
        Tabs(
            listOf("释义识记", "拼写默写", "听音识词", "逆向记忆"), listOf(
                "meaning", "spelling", "listening", "reverse"
            ).indexOf(vm.mode),
            remember(vm) {
                { index: Int ->
                    vm.switchMode(
                        listOf("meaning", "spelling", "listening", "reverse")[index]
                    )
                }
            })
        LearningBookPicker(vm)
    }
    // A blank word id means no word is ready yet. The early return keeps StudyCard from being
    // composed with an empty word.
    if (text(word, "id").isBlank()) {
        Text("正在准备本轮单词…", color = textMuted)
        return
    }
    // The weight lets the card take all remaining height of the surrounding column.
    StudyCard(vm, play, Modifier.weight(1f))
}

/**
 * Definitions followed by the word's examples. The key scopes the expanded state, so a new key
 * starts collapsed again.
 */
@Composable fun WordDetail(w:JSONObject, key:Any){
    StudyDefinitions(w,key)
    val pairs=examplePairs(w)
    if(pairs.isNotEmpty()){
        DividerLine()
        // Only the first example is shown until the list is expanded
        var expanded by remember(key){mutableStateOf(false)}
        // The 4dp end padding is added only when the fold toggle is present, which happens when
        // there are at least two examples.
        Row(
            modifier=Modifier.fillMaxWidth().padding(
                        end=if(pairs.size>1) 4.dp else 0.dp),
            horizontalArrangement=Arrangement.spacedBy(8.dp),
            verticalAlignment=Alignment.Bottom
        ){
            Column(
                modifier=Modifier.weight(1f),
                verticalArrangement=Arrangement.spacedBy(14.dp)
            ){
                // Expanded shows every pair. Collapsed takes only the first, so three pairs show
                // one line until the toggle is tapped.
                pairs.take(if(expanded)pairs.size else 1).forEach{(english,chinese)->
                    Column(verticalArrangement=Arrangement.spacedBy(7.dp)){
                        // The entry's own word is passed along so it can be marked inside the
                        // English sentence.
                        HighlightedExampleEnglish(english,text(w,"word"),31.sp)
                        if(chinese.isNotBlank())Text(chinese,color=TextMuted,
                                                     fontSize=14.sp,lineHeight=24.sp)
                    }
                }
            }
            if(pairs.size>1)FoldToggle(
                expanded,
                if(expanded)"收起例句" else "展开完整例句",
                {expanded=!expanded})
        }
    }
}

// The study action bar: a reveal button until the answer is shown, then the four rating choices.
@Composable
fun StudyActions(vm: SwiftViewModel) {
    // The navigation-bar inset keeps the buttons clear of the system bar, and the 90dp minimum
    // keeps the bar's height steady when it switches between one button and four.
    Column(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).heightIn(min = 90.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.Center
    ) {
        // The button label depends on the study mode. Pressing it only sets revealed, and it is
        // disabled while the view model is busy.
        if (!vm.revealed) { Primary(when (vm.mode) { "meaning" -> "查看释义"; "reverse" -> "揭晓单词" ; else -> "检查答案" }, { vm.revealed = true }, enabled = !vm.busy, symbol = "learn_eye") }
        else Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // The index of each rating picks its colour and glyph from the parallel lists below,
            // so all three lists must keep the same order.
            listOf(Triple("AGAIN", "不认识", "重新巩固"), Triple("HARD", "模糊", "增加复习"), Triple("GOOD", "认识", "正常推进"), Triple("EASY", "很熟悉", "减少频次")).forEachIndexed { index, (value, title, note) ->
                val color = listOf(rose, if (MaterialTheme.colorScheme.background.luminance() < .2f) amber else Color(0xFF986410), teal, MaterialTheme.colorScheme.primary)[index]
                // A tap sends the rating's value string, such as GOOD, to vm.rate. The tint is the
                // rating colour at 10% alpha.
                Column(Modifier.weight(1f).height(66.dp).clip(VisualDesign.controlShape).background(color.copy(.10f)).clickable(enabled = !vm.busy) { vm.rate(value) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    GlyphLabel(title, listOf("refresh", "approx", "check", "sparkle")[index], 11.sp, color, FontWeight.SemiBold, true)
                    Spacer(Modifier.height(5.dp)); Text(note, fontSize = 9.sp, color = color)
                }
            }
        }
    }
}

// The listening screen: a heading, a short hint and the book picker unless pure focus is on,
// followed by the listening card.
@Composable
fun ColumnScope.ListenScreen(vm: SwiftViewModel) {
    if (!vm.pureFocus) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("让单词，陪你走一段。", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = TextInk)
            Text("从今天的词集开始，找到自己的听词节奏。", fontSize = 12.sp, color = TextMuted)
        }
        LearningBookPicker(vm, true)
    }
    // The current listening word's id goes to the card frame as its resetKey.
    LearningCardFrame(modifier = Modifier.weight(1f), tag = "listening-card", resetKey = vm.listenWord.text("id")) {
        listenScreenContent(vm)
    }
}

// Body of the listening card: the word (or a hint while hidden), its phonetic line,
// the pure-focus and hide toggles, and the word details.
@Composable
private fun ColumnScope.listenScreenContent(model: SwiftViewModel) {
    Box(
        Modifier.fillMaxWidth()
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 44.dp)
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // While hidden, a fixed two-line prompt replaces the word so only the audio is left.
            if (model.listenHidden) {
                Text(
                    "专注听音，\n唤醒记忆。",
                    Modifier.fillMaxWidth(),
                    color = textInk,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 46.sp,
                    softWrap = false,
                    maxLines = 2
                )
            } else {
                // The word is kept on one line and scrolls sideways when it is wider than the
                // card.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        text(model.listenWord, "word", if (model.listeningLoaded) "暂无可收听单词" else ""),
                        color = textInk,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 46.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
            // The phonetic line comes from the accent preference, which is read with us as the
            // fallback argument. An accent of uk gives the 英 prefix and any other value gives 美.
            // The IPA is read from ipa_ plus the accent, and a blank value shows a dash. For
            // example, uk with an ipa_uk of ˈwɔːtə renders "英 /ˈwɔːtə/".
            val phonetic = if (model.listenHidden) {
                "文字已隐藏"
            } else if (text(model.listenWord, "id").isBlank()) {
                ""
            } else {
                val prefix = if (text(model.listeningPrefs, "accent", "us") == "uk") "英" else "美"
                "$prefix /${
                    text(model.listenWord, "ipa_${text(model.listeningPrefs, "accent", "us")}").ifBlank { "—" }
                }/"
            }
            Text(phonetic, color = textMuted, fontSize = 12.sp, lineHeight = 21.sp)
        }
        // Both toggles are aligned to the box's top corners over the column. The column's 44dp
        // side padding keeps the text out from under them.
        IconAction(if (model.pureFocus) "learn_minimize" else "learn_maximize", if (model.pureFocus) "退出纯净全屏" else "进入纯净全屏", { model.pureFocus = !model.pureFocus }, Modifier.align(Alignment.TopStart))
        IconAction(if (model.listenHidden) "learn_eyeoff" else "learn_eye", if (model.listenHidden) "显示学习内容" else "隐藏学习内容", { model.listenHidden = !model.listenHidden }, Modifier.align(Alignment.TopEnd))
    }
    Spacer(Modifier.height(8.dp))
    // Details appear only when the text is visible and the details preference is on.
    if (!model.listenHidden && flag(model.listeningPrefs, "details", true)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The listen: prefix scopes WordDetail's expanded state to each listening word
            // separately.
            WordDetail(model.listenWord, "listen:${text(model.listenWord, "id")}")
        }
    }
}

// Listening controls of the learning screen: a wave above a row with the
// playlist, previous/play/next and settings buttons.
@Composable
fun ListenActions(vm: SwiftViewModel, playing: Boolean, audible: Boolean, onPlay: () -> Unit, onSkip: (Int) -> Unit) = Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    // The wave is given only the audible flag. The play state goes separately to the play button.
    ListeningWave(audible, Modifier.padding(bottom = 8.dp).testTag("listen-wave"))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The playlist dialog can only open when at least one word is loaded.
        IconAction("learn_list", "播放队列", { vm.setDialog("playlist") }, enabled = rows(vm.listen, "words").isNotEmpty())
        Spacer(Modifier.width(8.dp))
        Row(Modifier.background(MaterialTheme.colorScheme.background, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 7.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Previous is disabled on the first word.
            IconAction("learn_prev", "上一词", { onSkip(-1) }, enabled = vm.listenIndex > 0)
            // The play button is disabled when there is no current word, and its label and glyph
            // follow the playing flag.
            IconButton(onPlay, Modifier.semanticsLabel(if (playing) "暂停收听" else "开始收听").size(52.dp).background(blue, RoundedCornerShape(50)), enabled = text(vm.listenWord, "id").isNotBlank()) { Glyph(if (playing) "learn_pause" else "learn_play", Modifier.size(24.dp), Color.White) }
            // Next is enabled while more loaded words follow or the listen payload reports
            // remaining words. At index 4 of 5 words with remaining 0 it is disabled.
            IconAction("learn_next", "下一词", { onSkip(1) }, enabled = vm.listenIndex + 1 < rows(vm.listen, "words").size || number(vm.listen, "remaining") > 0)
        }
        Spacer(Modifier.width(8.dp))
        IconAction("learn_settings", "收听设置", { vm.setDialog("listen-settings") })
    }
}

/**
 * End-of-round panel. A study total of 0 switches the heading to the nothing-to-learn message.
 */
@Composable
fun DoneScreen(vm: SwiftViewModel) {
    Panel {
        Heading(
            if (vm.study.number("total") == 0) "当前没有可学习的单词" else "这一小步，完成了。",
            "本轮 ${vm.study.number("total")} 词已完成，学习记录已保存。"
        )
        Primary(
            text = "来一次单元测试",
            onClick = { vm.startQuiz(unit = true) },
            enabled = !vm.busy
        )
        Primary(
            text = "转到随身听",
            onClick = { vm.open("listen") },
            secondary = true
        )
        // A new round reuses the kind and book of the round just finished.
        Primary(
            text = "开始下轮学习",
            onClick = { vm.startStudy(vm.studyKind, vm.studyBook) },
            enabled = !vm.busy,
            secondary = true
        )
        SmallButton("回到今日学习", { vm.open("home") })
    }
}

/**
 * One quiz option drawn as a radio-role row. Selection is decided by the caller, and taps go only
 * to onSelect.
 */
@Composable
fun QuizChoice(text: String, index: Int, selected: Boolean, enabled: Boolean, key: Any, onSelect: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(VisualDesign.controlShape)
            .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else surface)
            .border(1.dp, if (selected) MaterialTheme.colorScheme.primary else border, VisualDesign.controlShape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Choice label: A, B, C, ... by position
        Text(
            (index + 65).toChar().toString(),
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The weight lets the option text take the space left after the letter. Its fold state is
        // scoped by key.
        Box(Modifier.weight(1f)) {
            FoldText(text, 3, key, 17.sp, FoldStyle.Quiz)
        }
    }
}

/**
 * A quiz question: position header, progress bar and the panel. It also owns the audio state
 * shared by playQuizAudio, its callbacks and stopQuizAudio.
 */
@Composable
fun QuizScreen(model: SwiftViewModel) {
  val question = model.question
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  // The player state is not keyed by question, so it outlives a question change until the dispose
  // step below releases it.
  val player = remember { mutableStateOf<MediaPlayer?>(null) }
  // The ended, error and busy flags are keyed on the question id, so each new question starts with
  // no error and not ended.
  var audioEnded = remember(question.text("id")) { mutableStateOf(false) }
  var audioError = remember(question.text("id")) { mutableStateOf("") }
  var audioBusy = remember(question.text("id")) { mutableStateOf(false) }
  var timeoutJob = remember { mutableStateOf<Job?>(null) }
  // Keyed on the question id, so a change of question or leaving the screen disposes the effect.
  // Disposal stops the previous question's timeout and player.
  DisposableEffect(question.text("id")) {
    QuizScreenDisposable(timeoutJob, player, audioBusy)
  }
  Text(text = (model.quizIndex + 1).toString() + " / " + model.quiz.rows("questions").size + " · " + question.text("label"), color = TextMuted, fontSize = 14.sp)
  // With no questions the bar reads 0 instead of dividing by zero. Question index 2 of 10 gives 3
  // / 10, that is 0.3.
  LinearProgressIndicator(progress = {
    if (model.quiz.rows("questions").isEmpty()) {
  0f
} else {
   (model.quizIndex + 1f) / model.quiz.rows("questions").size
}
  }, modifier = Modifier.fillMaxWidth())
  Panel {
  quizPanel(model = model, question = question, playingQuizAudio = audioBusy, quizAudioError = audioError, quizAudioEnded = audioEnded, scope = scope, audioJob = timeoutJob, player = player)
}
}
/**
 * These small readers and writers, together with the setters further down, are the only code here
 * that touches the MutableState values.
 */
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
/**
 * Tears down the audio in this order: cancel the timeout so it cannot fire later, release the
 * player while ignoring any throwable, then clear the player reference and the busy flag. With
 * nothing playing, only the flags are cleared.
 */
fun stopQuizAudio(timeoutJob: MutableState<Job?>, player: MutableState<MediaPlayer?>, audioBusy: MutableState<Boolean>) {
  readTimeoutJob(timeoutJob)?.cancel()
  setTimeoutJob(timeoutJob, null)
  try {
  readPlayer(player)?.release()
} catch (exception: Throwable) {
  Unit
}
  setPlayer(player, null)
  setAudioBusy(audioBusy, false)
}
/**
 * Starts a new player for the question's audio. Playback begins in the prepared callback, the
 * completion callback marks the audio as ended, and any error is shown as text.
 */
private fun playQuizAudio(question: JSONObject, model: SwiftViewModel, scope: CoroutineScope, timeoutJob: MutableState<Job?>, player: MutableState<MediaPlayer?>, audioBusy: MutableState<Boolean>, audioError: MutableState<String>, audioEnded: MutableState<Boolean>) {
  // Any earlier player and timeout are stopped first, so at most one player is current.
  stopQuizAudio(timeoutJob, player, audioBusy)
  setAudioError(audioError, "")
  setAudioEnded(audioEnded, false)
  setAudioBusy(audioBusy, true)
  val next = MediaPlayer()
  // The player is stored before its listeners are attached, so each callback's identity check sees
  // it as current.
  setPlayer(player, next)
  // Each callback compares its own player with the current state, so a player replaced by a replay
  // has no further effect.
  next.setOnPreparedListener { prepared -> onQuizPrepared(next, player, prepared) }
  next.setOnCompletionListener { completed -> onQuizCompleted(next, player, timeoutJob, audioBusy, audioEnded, completed) }
  next.setOnErrorListener { failed, what, extra -> onQuizError(next, player, timeoutJob, audioBusy, audioError, failed, what, extra) }
  try {
  val audio = question.text("audio")
  // An audio value starting with http is used as is. Otherwise it is appended to mediaBase with
  // trailing slashes trimmed, so a base ending in media/ and a path of /a.mp3 join to media/a.mp3.
  next.setDataSource(if (audio.startsWith("http")) audio else model.mediaBase.trimEnd('/') + audio)
  next.prepareAsync()
  // Gives up on this player if it is still current after 20 seconds.
  setTimeoutJob(timeoutJob, scope.launch {
  // 20000 ms is a 20-second limit covering both preparation and playback.
  delay(20000L)
  // The identity check stops a timeout that belongs to a player already replaced or stopped.
  if (readPlayer(player) === next) {
  stopQuizAudio(timeoutJob, player, audioBusy)
  setAudioError(audioError, "音频播放超时，请重试或跳过本题。")
}
})
} catch (exception: Exception) {
  // Reached when setting the source or starting preparation throws. Busy is cleared and the error
  // text becomes visible.
  stopQuizAudio(timeoutJob, player, audioBusy)
  setAudioError(audioError, "音频未能播放，请重试或跳过本题。")
}
}
/**
 * Starts playback only if this player is still the current one.
 */
private fun onQuizPrepared(player: MediaPlayer, state: MutableState<MediaPlayer?>, prepared: MediaPlayer) {
  if (readPlayer(state) === player) {
  player.start()
}
}
/**
 * Marking ended is what unlocks the confirm button for audio questions in quizPanel.
 */
private fun onQuizCompleted(player: MediaPlayer, state: MutableState<MediaPlayer?>, timeoutJob: MutableState<Job?>, audioBusy: MutableState<Boolean>, audioEnded: MutableState<Boolean>, completed: MediaPlayer) {
  if (readPlayer(state) === player) {
  stopQuizAudio(timeoutJob, state, audioBusy)
  setAudioEnded(audioEnded, true)
}
}
/**
 * Returning true tells MediaPlayer the error is handled, so it does not also call the completion
 * listener, and a failed clip never counts as ended.
 */
private fun onQuizError(player: MediaPlayer, state: MutableState<MediaPlayer?>, timeoutJob: MutableState<Job?>, audioBusy: MutableState<Boolean>, audioError: MutableState<String>, failed: MediaPlayer, what: Int, extra: Int): Boolean {
  if (readPlayer(state) === player) {
  stopQuizAudio(timeoutJob, state, audioBusy)
  setAudioError(audioError, "音频未能播放，请重试；仍失败可跳过，本题不判错。")
}
  return true
}

/**
 * Returned from a DisposableEffect, so leaving composition hands the three states to
 * stopQuizAudio.
 */
class QuizScreenDisposable(
    private val timeoutJob: MutableState<Job?>,
    private val player: MutableState<android.media.MediaPlayer?>,
    private val audioBusy: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() = stopQuizAudio(timeoutJob, player, audioBusy)
}

/**
 * Quiz results from model.result: score lines, a per-skill breakdown, wrong and skipped items, and
 * retry buttons.
 */
@Composable
fun ResultScreen(model: SwiftViewModel) {
    Panel {
        Heading("测验完成，积累可见。", "回顾错题，给记忆再一次机会。")
        Text("${model.result.number("accuracy")}%", color = MaterialTheme.colorScheme.primary, fontSize = 48.sp, fontWeight = FontWeight.SemiBold)
        Text("答对 ${model.result.number("correct")} / 有效作答 ${model.result.number("effective", model.result.number("total"))} 题 · 总计 ${model.result.number("total")} 题 · ${model.result.number("seconds")}秒", color = TextInk, fontSize = 16.sp)
        // Only the vocabulary kind shows the level and its disclaimer.
        if (model.result.text("kind") == "vocabulary") {
            Text(model.result.text("level"))
            Text(model.result.text("disclaimer"), color = TextMuted, fontSize = 12.sp)
        }
        if (model.result.number("assisted") > 0) {
            Text("${model.result.number("assisted")}题为辅助练习，对应错题保留，稍后再独立验证。", color = TextMuted, fontSize = 12.sp)
        }
        val breakdown = model.result.objectAt("breakdown")
        // A skill line appears only when the breakdown holds that key.
        listOf("meaning" to "词义识别", "listening" to "听音辨识", "spelling" to "拼写输出").forEach { (key, label) ->
            if (breakdown.has(key)) {
                val item = breakdown.objectAt(key)
                Text("$label：${item.number("correct")} / ${item.number("total")}")
            }
        }
        model.result.rows("wrong").forEach { row ->
            DividerLine()
            Text("${row.text("label")} · ${row.text("word")}", fontWeight = FontWeight.Bold)
            FoldText(row.text("meaning"), 3, "result:${row.text("id")}", 17.sp, FoldStyle.Quiz)
            // The answer line is read from answerText, with the raw answer passed as the second
            // argument.
            Text("你的答案：${row.text("answerText", row.text("answer"))}", color = MaterialTheme.colorScheme.error)
            // For vocabulary results, a wrong row can be sent to the weak-word list as a JSON
            // object holding its wordId.
            if (model.result.text("kind") == "vocabulary") SmallButton("加入生词本", { model.weak(json("id" to row.text("wordId")), true) }, enabled = !model.busy)
        }
        if (model.result.rows("skipped").isNotEmpty()) {
            Heading("未完成题目", "音频故障跳过的题目不判错，本次不作完整水平评定。")
            model.result.rows("skipped").forEach { row ->
                Text("${row.text("word")} · ${row.text("label")}")
            }
        }
        // restartQuiz(true) redoes only the wrong answers, and only appears when there are some.
        // restartQuiz(false) retests the same range.
        if (model.result.rows("wrong").isNotEmpty()) Primary("重做本次错题", { model.restartQuiz(true) }, enabled = !model.busy)
        Primary("同范围再测一次", { model.restartQuiz(false) }, enabled = !model.busy)
    }
}

/**
 * Adventure progress taken from adventureState's clean object, with early exits for disabled and
 * free states, then the layers, the final check and free challenges.
 */
@Composable
fun AdventureScreen(vm: SwiftViewModel) = Panel {
    val clean = vm.adventureState.objectAt("clean")
    Text("进度：${clean.number("completed")} / ${clean.number("total")}", fontWeight = FontWeight.Bold)
    DividerLine()
    // An empty clean object or a total of 0 shows the disabled reason and stops before any layers
    // are drawn.
    if (clean.length() == 0 || clean.number("total") == 0) {
        Text(vm.adventureState.text("disabled_reason", "请先完成测验"))
        return@Panel
    }
    // A free state, or one without boxes, shows the eligible count and stops there.
    if (clean.text("state") == "free" || clean.objectAt("boxes").length() == 0) {
        Text("当前学习范围 ${clean.number("eligible")} 词，已免费开放探险。")
        return@Panel
    }
    // Exactly five layers of five nodes each are drawn, looked up under the string keys 0 to 4.
    repeat(5) { index ->
        val box = clean.objectAt("boxes").objectAt(index.toString())
        Text("第${index + 1}层：${box.number("completed")} / ${box.number("total")}", fontWeight = FontWeight.SemiBold)
        repeat(5) { level ->
            val node = box.objectAt("nodes").objectAt(level.toString())
            // optBoolean gives false for a missing key, so a node without complete shows as 进行中.
            Text("每层${level + 1}：${if (node.optBoolean("complete")) "已完成" else "进行中"}")
        }
    }
    SectionTitle("归位练习，状态")
    kotlin.run {
        vm.restoreScore?.let { restore ->
            Text("本轮分数：${restore.number("score")} / ${restore.number("max")}")
            restore.rows("mistakes").forEach {
                Text("${it.text("itemId")} × ${it.number("count")}")
            }
        }
        // Once boss_unlocked holds, the field shows bossText and edits go through editBoss. Before
        // that it shows fixed text, and edits write bossText directly.
        PromptTextField(
            if (clean.optBoolean("boss_unlocked")) vm.bossText else "词形,语义距离 0-4;第二项",
            "归位练习题",
            "boss",
            2,
            false,
            if (clean.optBoolean("boss_unlocked")) vm::editBoss else {
                { vm.bossText = it }
            },
            enabled = !vm.working
        )
        // Submission needs the unlock and no work in progress.
        Primary("提交最终验证", vm::enterBoss, enabled = clean.optBoolean("boss_unlocked") && !vm.working)
    }
    SectionTitle("自由挑战")
    val freeChallenge = vm.adventureState.objectAt("free")
    Text("自由 Boss：${freeChallenge.number("completed")} / ${freeChallenge.number("limit")}")
    // A limit of 0 shows the reason instead of the button. Otherwise a new free challenge is
    // requested with vm.seed().
    if (freeChallenge.number("limit") == 0) Text(freeChallenge.text("reason"))
    else Primary("生成自由 Boss", { vm.freeBoss(vm.seed()) }, enabled = !vm.working)
}

/**
 * A heading, an illustration and a button that starts a quiz.
 */
@Composable
private fun ColumnScope.AdventureCard(model: SwiftViewModel) {
    Heading("单词冒险", "用一场小挑战，巩固今天学过的词。")
    Box(Modifier.fillMaxWidth().height(180.dp).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
        Glyph("adventure", Modifier.size(72.dp), MaterialTheme.colorScheme.primary)
    }
    Text("答对一道题，前进一步。完成后查看服务端成绩与错题。", color = textMuted)
    Primary("开始挑战", { model.startQuiz() }, enabled = !model.busy)
}

private fun setPlayer(state: MutableState<MediaPlayer?>, player: MediaPlayer?) {
    state.value = player
}

private fun setAudioError(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setTimeoutJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

// Panel content of the quiz screen: prompt, answer input, feedback and navigation buttons.
@Composable
internal fun ColumnScope.quizPanel(
    model: SwiftViewModel,
    question: JSONObject,
    playingQuizAudio: MutableState<Boolean>,
    quizAudioError: MutableState<String>,
    quizAudioEnded: MutableState<Boolean>,
    scope: CoroutineScope,
    audioJob: MutableState<Job?>,
    player: MutableState<MediaPlayer?>,
) {
    // The quiz kind selects the heading and, further down, whether feedback is shown at once.
    val kind = text(model.quiz, "kind")
    Heading(if (kind == "vocabulary") "词汇水平基础测试" else if (kind == "mistakes") "错题测验" else "单元测验")
    // Audio questions show a play button. Its label changes to replay while audio is busy, and it
    // is disabled once the answer is checked.
    if (text(question, "audio").isNotBlank()) {
        Primary(if (playingQuizAudio.value) "重新播放" else "播放题目音频", { playQuizAudio(question, model, scope, audioJob, player, playingQuizAudio, quizAudioError, quizAudioEnded) }, enabled = !model.busy && !model.quizChecked, testTag = if (playingQuizAudio.value) null else "learn_play")
        if (quizAudioError.value.isNotBlank()) Text(quizAudioError.value, color = MaterialTheme.colorScheme.error)
    } else if (text(question, "type") == "choice") {
        Text(text(question, "word"), color = textInk, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
    } else FoldText(text(question, "meaning"), 3, text(question, "id"), 17.sp, FoldStyle.Quiz)
    // An option counts as selected when the draft answer equals its id. The fold key pairs
    // question index and option index so each question position keeps its own fold state.
    rows(question, "options").forEachIndexed { index, option -> QuizChoice(text(option, "text"), index, model.answer == text(option, "id"), !model.quizChecked && !model.busy, "${model.quizIndex}:$index") { model.quizDraft(text(option, "id")) } }
    // Questions without options take a typed answer with an ASCII keyboard.
    if (rows(question, "options").isEmpty()) Field("你的英文答案", model.answer, { model.quizDraft(it) }, keyboardType = KeyboardType.Ascii, enabled = !model.quizChecked && !model.busy)
    if (model.quizChecked) {
        // A missing feedback object becomes an empty one, so every flag check below sees no value.
        val feedback = model.quizFeedback ?: JSONObject()
        // A skipped answer gets a neutral note. The vocabulary kind holds feedback until the whole
        // test is submitted. Other kinds show right or wrong and the word's meaning.
        if (flag(feedback, "skipped")) Text("已跳过，本题不判错，结果中单独列出。")
        else if (text(model.quiz, "kind") == "vocabulary") Text("答案已保存，整卷提交后显示结果。")
        else {
            Text(if (flag(feedback, "correct")) "回答正确" else "回答错误", color = if (flag(feedback, "correct")) teal else MaterialTheme.colorScheme.error)
            if (flag(feedback, "assisted")) Text("近期已显示过该词答案，本次为辅助练习，对应错题保留。", color = textMuted, fontSize = 12.sp)
            Text(text(feedback, "word"), fontWeight = FontWeight.Bold)
            FoldText(text(feedback, "meaning"), 3, "feedback:${text(question, "id")}", 17.sp, FoldStyle.Quiz)
        }
        // On the last question the button submits. Audio is stopped before nextQuestion in either
        // case.
        Primary(if (model.quizIndex + 1 == rows(model.quiz, "questions").size) "提交试卷" else "下一题", { stopQuizAudio(audioJob, player, playingQuizAudio); model.nextQuestion() }, enabled = !model.busy)
    } else {
        // Confirming needs a non-blank answer and, for audio questions, audio that has played to
        // its end.
        Primary("确认答案", { stopQuizAudio(audioJob, player, playingQuizAudio); model.confirmQuiz() }, enabled = !model.busy && model.answer.isNotBlank() && (text(question, "audio").isBlank() || quizAudioEnded.value))
        // Skipping appears only after an audio error, and confirmQuiz(true) records the question
        // as skipped.
        if (text(question, "audio").isNotBlank() && quizAudioError.value.isNotBlank()) SmallButton("音频故障，跳过本题", { stopQuizAudio(audioJob, player, playingQuizAudio); model.confirmQuiz(true) }, enabled = !model.busy)
    }
}
