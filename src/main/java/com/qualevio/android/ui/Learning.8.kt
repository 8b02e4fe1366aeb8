package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.number

@Composable
fun DoneScreen(vm: SwiftViewModel) {
    Panel {
        // Only the heading changes when "total" is zero; the line below still reports the count,
        // as 0.
        Heading(
            if (vm.study.number("total") == 0) "当前没有可学习的单词" else "这一小步，完成了。",
            "本轮 ${vm.study.number("total")} 词已完成，学习记录已保存。"
        )
        // The quiz and next-round buttons are disabled while vm.busy; switching screens stays
        // available.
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
        Primary(
            text = "开始下轮学习",
            onClick = { vm.startStudy(vm.studyKind, vm.studyBook) },
            enabled = !vm.busy,
            secondary = true
        )
        SmallButton("回到今日学习", { vm.open("home") })
    }
}

@Composable
fun QuizChoice(text: String, index: Int, selected: Boolean, enabled: Boolean, key: Any, onSelect: () -> Unit) {
    // Clip comes before background and padding after selectable, so the fill follows the control
    // shape and the whole padded row, not just the text, takes the tap.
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
        // Weight 1f gives the text the width left after the letter label, so long choices wrap
        // beside it.
        Box(Modifier.weight(1f)) {
            FoldText(text, 3, key, 17.sp, FoldStyle.Quiz)
        }
    }
}
