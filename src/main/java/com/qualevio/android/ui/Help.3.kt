/*
 * Two private Compose pieces for a help screen: a selectable tab-role choice whose background,
 * optional border and label style all follow its selected flag, and a text that highlights each
 * case-insensitive match of a query. The highlighted text rebuilds its styled string only when the
 * text, query or theme colors change.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun HelpChoice(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, bordered: Boolean = false) {
    val shape = VisualDesign.controlShape
    // The indication is null, so a press shows no ripple and only the background shows selection.
    // The border is drawn only when bordered is true. The minimum height keeps the tap target at
    // 40dp or taller.
    Box(modifier.background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent, shape).then(if (bordered) Modifier.border(1.dp, if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.4f) else border, shape) else Modifier).selectable(selected, remember { MutableInteractionSource() }, null, role = Role.Tab, onClick = onClick).heightIn(40.dp).padding(horizontal = 10.dp, vertical = 8.dp), Alignment.Center) {
        Text(label, color = if (selected) MaterialTheme.colorScheme.primary else textMuted, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable private fun HelpHighlighted(text: String, query: String, color: Color = textMuted, bold: Boolean = false) {
    val primary = MaterialTheme.colorScheme.primary
    val highlight = MaterialTheme.colorScheme.secondaryContainer
    // Marks every case-insensitive occurrence of the query within the text.
    val annotated = remember(text, query, primary, highlight) {
        buildAnnotatedString {
            var cursor = 0
            // An empty query would match at the cursor without moving it and loop forever, so this
            // check makes an empty query render the plain text.
            while (query.isNotEmpty()) {
                val match = text.indexOf(query, cursor, ignoreCase = true)
                if (match < 0) break
                append(text.substring(cursor, match))
                withStyle(SpanStyle(color = primary, background = highlight)) { append(text.substring(match, match + query.length)) }
                // Jumping past the match keeps matches from overlapping: for "aaa" with query
                // "aa", only the first two letters are marked.
                cursor = match + query.length
            }
            // This appends the tail after the last match, or the whole text when nothing matched.
            append(text.substring(cursor))
        }
    }
    // The given color applies only to unmatched parts, because the match spans set their own
    // color.
    Text(annotated, color = color, fontSize = 16.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal, lineHeight = 28.sp)
}
