package com.qualevio.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.text

// The listening screen: a heading, a short hint and the book picker unless pure focus is on,
// followed by the listening card.
@Composable
fun ColumnScope.ListenScreen(vm: SwiftViewModel) {
    // With pure focus on, these are not composed at all, so they take no space.
    if (!vm.pureFocus) {
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Text("让单词，陪你走一段。", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = TextInk)
            Text("从今天的词集开始，找到自己的听词节奏。", fontSize = 12.sp, color = TextMuted)
        }
        LearningBookPicker(vm, true)
    }
    // weight(1f) gives the card all the height left in the column, so it grows to fill the screen
    // when pure focus removes the heading and picker.
    LearningCardFrame(modifier = Modifier.weight(1f), accessibility = "listening-card", title = vm.listenWord.text("id")) {
        ListenCardContent(vm)
    }
}
