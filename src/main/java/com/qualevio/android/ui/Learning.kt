package com.qualevio.android.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StudyDetailTabs(selected: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) {
    // Dark mode is read from the theme's surface luminance, not the system setting, so the tab
    // colors follow whichever scheme is applied.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f

    Row(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup()
            .testTag("study-detail-tabs"),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The list position is the tab id passed to onSelect and compared with selected; any other
        // value of selected highlights no tab.
        listOf("释义与例句", "个人笔记").forEachIndexed { index, label ->
            val isSelected = selected == index
            val tabColor = Color(
                if (isSelected) {
                    if (isDark) 0xFF93B4FF else 0xFF2563EB
                } else {
                    if (isDark) 0xFFC5D1E2 else 0xFF64748B
                }
            )

            // With indication off there is no ripple; the color and underline are the only
            // feedback.
            Box(
                modifier = Modifier
                    .height(44.dp)
                    // Underline indicator along the bottom edge of the selected tab
                    .drawBehind {
                        if (isSelected) {
                            // The bar is drawn before the bottom padding is applied, so it spans
                            // the full 44dp box and sits at its very bottom edge, below the text;
                            // moving drawBehind after padding would lift it 10dp.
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
