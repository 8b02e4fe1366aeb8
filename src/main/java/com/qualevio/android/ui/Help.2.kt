/*
 * Builds a help-section header: a fixed-size tinted tile holding a glyph, set beside a stacked
 * title and caption, using the shared Teal, TextInk and TextMuted colors.
 */
package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Title row that pairs a glyph with a heading and a muted caption.
@Composable
private fun HelpTitle(icon: String, title: String, caption: String) {
    // Vertical centering lines up the 44dp tile with the text column, whose height depends on the
    // caption length.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The tile background is Teal at 12% alpha, a faint tint of the glyph's own color, and the
        // fixed size keeps every header's tile uniform.
        Box(Modifier.size(44.dp).background(Teal.copy(alpha = 0.12f), RoundedCornerShape(14.dp)), contentAlignment = Alignment.Center) {
            HelpGlyph(icon, color = Teal)
        }
        // The tight 3dp gap keeps the title and caption reading as one block.
        Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = TextInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // The smaller muted caption lets the title read first.
            Text(caption, color = TextMuted, fontSize = 13.sp)
        }
    }
}
