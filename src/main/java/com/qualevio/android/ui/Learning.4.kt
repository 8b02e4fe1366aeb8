package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualevio.android.SwiftViewModel

// The study action bar: a reveal button until the answer is shown, then the four rating choices.
@Composable
fun StudyActions(vm: SwiftViewModel) {
    // Both states keep at least 90dp of height and stay above the navigation bar.
    Column(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).heightIn(min = 90.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.Center
    ) {
        // Any mode other than "meaning" or "reverse" gets the third label.
        if (!vm.revealed) { Primary(when (vm.mode) { "meaning" -> "查看释义"; "reverse" -> "揭晓单词" ; else -> "检查答案" }, { vm.revealed = true }, enabled = !vm.busy, symbol = "learn_eye") }
        else Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // These four entries, the colour list below and the glyph list are matched by index,
            // so reordering one list means reordering all three. For the second choice, amber is
            // used on dark backgrounds (luminance under 0.2) and a fixed brown otherwise.
            listOf(Triple("AGAIN", "不认识", "重新巩固"), Triple("HARD", "模糊", "增加复习"), Triple("GOOD", "认识", "正常推进"), Triple("EASY", "很熟悉", "减少频次")).forEachIndexed { index, (value, title, note) ->
                val color = listOf(rose, if (MaterialTheme.colorScheme.background.luminance() < .2f) amber else Color(0xFF986410), teal, MaterialTheme.colorScheme.primary)[index]
                // Tapping is disabled while vm.busy, as the reveal button is, so no rating is sent
                // while the model is busy.
                Column(Modifier.weight(1f).height(66.dp).clip(VisualDesign.controlShape).background(color.copy(.10f)).clickable(enabled = !vm.busy) { vm.rate(value) }, verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    GlyphLabel(title, listOf("refresh", "approx", "check", "sparkle")[index], 11.sp, color, FontWeight.SemiBold, true)
                    Spacer(Modifier.height(5.dp)); Text(note, fontSize = 9.sp, color = color)
                }
            }
        }
    }
}
