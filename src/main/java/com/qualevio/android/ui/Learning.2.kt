package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.flag
import com.qualevio.android.data.number
import com.qualevio.android.data.rows
import com.qualevio.android.data.text
import com.qualevio.android.media.AudioHub
import org.json.JSONObject

@Composable
fun LearningBookPicker(vm: SwiftViewModel, listening: Boolean = false) {
    val context = LocalContext.current
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // When listening, an empty word list shows "0 / 0" instead of "1 / 0". Otherwise the
        // position is 1-based, so listenIndex 2 of 10 words reads "3 / 10".
        Box(modifier = Modifier.width(95.dp).height(48.dp).background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) { Text(if (listening) "${(if (rows(vm.listen, "words").isEmpty()) 0 else vm.listenIndex + 1)} / ${rows(vm.listen, "words").size}" else "${vm.studyCursor + 1} / ${number(vm.study, "total")}", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp) }
        val book = if (listening) vm.listeningBook else vm.studyBook
        // Review and weak-word sessions offer an extra "all books" entry with an empty id
        val collectionOptions = if (!listening && vm.studyKind in setOf("review", "weak")) listOf("" to if (vm.studyKind == "review") "全部复习词书" else "全部生词词书") else emptyList()
        // Books without a "can_new" flag count as selectable.
        val options = collectionOptions + vm.books.filter { flag(it, "can_new", true) }.map { text(it, "id") to text(it, "name") }
        // Remembered so the callback keeps its identity across recompositions. Audio is stopped
        // before a listening book is switched, so the old book's playback doesn't carry on.
        val selectBook = remember(context, listening, vm) {
            {
                id: String ->
                if (listening) { AudioHub.stop(context); vm.selectListeningBook(id) } else vm.startStudy(vm.studyKind, id)
            }
        }
        SelectField("", book, options, selectBook, Modifier.weight(1f), if (listening) "随身听词书" else "学习词书")
    }
}

@Composable
fun ColumnScope.StudyScreen(vm: SwiftViewModel, play: (JSONObject, String) -> Unit) {
    val word = vm.studyWord
    if (!vm.pureFocus) {
        // The tab labels and the mode keys must stay in the same order, because the selected index
        // is looked up in one list and mapped back through the other. A mode missing from the list
        // yields index -1.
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
    // A blank id means no word has been loaded yet, so the card is skipped.
    if (text(word, "id").isBlank()) {
        Text("正在准备本轮单词…", color = textMuted)
        return
    }
    StudyCard(vm, play, Modifier.weight(1f))
}
