/*
 * Renders the help screen's feedback panel from the view model's feedback list, reading each
 * entry's fields through text(item, key). A header shows how many entries there are, and an empty
 * list shows a placeholder instead. Every entry becomes a tappable row whose status badge,
 * one-line summary and category all come from its message and reply fields. Tapping a row toggles
 * a per-entry expansion flag that reveals the full message body and the reply block beneath it.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text

// Feedback panel of the help screen: lists the user's submitted feedback; each entry
// expands to show the full message and the reply.
@Composable
private fun ColumnScope.FeedbackPanel(model: SwiftViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("我的反馈", Modifier.weight(1f), color = textInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        Text("${model.feedback.size}条", color = textMuted, fontSize = 12.sp)
    }
    // Only the placeholder is added when the list is empty; the forEach below then emits nothing,
    // so the header and placeholder are all that show.
    if (model.feedback.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("还没有反馈", color = textMuted, fontSize = 14.sp)
            Text("提交的问题和回复会显示在这里。", color = textMuted, fontSize = 12.sp)
        }
    }
    model.feedback.forEach { item ->
        key(text(item, "id")) {
            // This flag is remembered inside key(id), so it stays with the same feedback id when
            // items are added, removed or reordered, and each row keeps its own state.
            var isExpanded by remember { mutableStateOf(false) }
            // The message may start with a bracketed category tag, e.g. 【使用问题】
            val prefix = Regex("^【(使用问题|内容纠错|功能建议)】\\n?").find(text(item, "message"))
            // The tag is optional: with no match the category falls back to 使用问题, so untagged
            // messages still get a label.
            val kind = prefix?.groupValues?.get(1) ?: "使用问题"
            val message = text(item, "message")
            // Only the matched text is stripped, including the optional newline, so "【功能建议】\nAdd
            // X" yields the body "Add X"; with no match the message is kept whole.
            val body = message.removePrefix(prefix?.value ?: "")
            // Runs of whitespace, newlines included, collapse into single spaces so the summary
            // fits on one line.
            val summary = body.replace(Regex("\\s+"), " ").trim()
            // A reply that is empty or only whitespace counts as not replied, which selects the
            // pending badge colours and the placeholder reply text.
            val replied = text(item, "reply").isNotBlank()

            // The divider is drawn before each entry, which separates every row from the header or
            // from the previous row.
            DividerLine()
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("feedback-${text(item, "id")}")
                    .clickable { isExpanded = !isExpanded }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            if (replied) "已回复" else "待回复",
                            Modifier
                                .background(Color(if (replied) 0xFFEDF7F1 else 0xFFFFF7E8), RoundedCornerShape(4.dp))
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                            color = Color(if (replied) 0xFF28704F else 0xFF8D641C),
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.weight(1f))
                        Text(date(text(item, "created_at")), color = textMuted, fontSize = 11.sp)
                    }
                    // The summary keeps 32 characters and gains an ellipsis only when it is
                    // longer: a 40-character summary shows its first 32 plus …, while a
                    // 32-character one shows unchanged.
                    Text(summary.take(32) + if (summary.length > 32) "…" else "", color = textInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(kind, color = textMuted, fontSize = 12.sp)
                }
                // The chevron rotates 90 degrees while the row is expanded, which points it down.
                HelpGlyph("chevron", Modifier.size(15.dp).rotate(if (isExpanded) 90f else 0f))
            }
            if (isExpanded) {
                Text(body, color = textMuted, fontSize = 15.sp, lineHeight = 27.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // The accent bar has a 48 dp minimum height, so it stays visible beside a
                    // short reply.
                    Box(Modifier.width(2.dp).heightIn(min = 48.dp).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)))
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text(if (replied) "运营回复" else "等待回复", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp)
                        Text(if (replied) text(item, "reply") else "回复后会显示在这里。", color = textMuted, fontSize = 15.sp, lineHeight = 27.sp)
                    }
                }
            }
        }
    }
}
