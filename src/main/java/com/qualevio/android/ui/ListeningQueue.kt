/*
 * Renders a listening queue: a header with the word count and current position, one clickable row
 * per word, then a fixed note. Tapping a row passes its index to onSelect, and the highlight moves
 * only when the caller passes that new index back in.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.data.flag
import com.qualevio.android.data.text
import org.json.JSONObject

@Composable
internal fun ListeningQueue(words: List<JSONObject>, index: Int, onSelect: (Int) -> Unit) {
    // Position is shown 1-based, so index 2 of 5 words reads 3. An empty list shows 0 whatever
    // index is.
    Text("本轮 ${words.size} 词 · 当前 ${if (words.isEmpty()) 0 else index + 1}", color = textMuted, fontSize = 14.sp)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        words.forEachIndexed { position, word ->
            val selected = position == index
            // The clip comes before background and clickable, so both the fill and the press
            // indication follow the control shape. The padding comes after heightIn, so the 58dp
            // minimum includes the padding.
            Row(Modifier.fillMaxWidth().testTag("listen-queue-$position").semantics { this.selected = selected }.clip(VisualDesign.controlShape).background(if (selected) MaterialTheme.colorScheme.secondaryContainer else surface).clickable(role = Role.Button, onClick = { onSelect(position) }).heightIn(min = 58.dp).padding(horizontal = 12.dp, vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // Zero-pads to two digits, so position 0 shows "01" and position 9 shows "10".
                Text("${position + 1}".padStart(2, '0'), color = textMuted, fontSize = 12.sp)
                // The weight takes the leftover width, which pushes the status label to the row's
                // end.
                Text(word.text("word"), Modifier.weight(1f), color = if (selected) MaterialTheme.colorScheme.primary else textInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Selection takes precedence, so the heard flag is only read for rows that are not
                // selected.
                Text(
                    if (selected) "当前" else if (word.flag("heard")) "完整听过" else "未完整听过",
                    color = textMuted,
                    fontSize = 12.sp,
                )
            }
        }
    }
    Text("打开队列不暂停；选词保留播放状态。听过不等于完成学习或复习。", color = textMuted, fontSize = 14.sp, lineHeight = 24.sp)
}
