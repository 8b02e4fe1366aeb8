package com.qualevio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.number
import com.qualevio.android.data.rows
import com.qualevio.android.data.text

// Listening controls of the learning screen: a wave above a row with the
// playlist, previous/play/next and settings buttons.
@Composable
fun ListenActions(vm: SwiftViewModel, playing: Boolean, audible: Boolean, onPlay: () -> Unit, onSkip: (Int) -> Unit) = Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    ListeningWave(audible, Modifier.padding(bottom = 8.dp).testTag("listen-wave"))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // The playlist stays closed while the words list is empty.
        IconAction("learn_list", "播放队列", { vm.setDialog("playlist") }, enabled = rows(vm.listen, "words").isNotEmpty())
        Spacer(Modifier.width(8.dp))
        Row(Modifier.background(MaterialTheme.colorScheme.background, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 7.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled at index 0, so onSkip(-1) is never sent from the first word.
            IconAction("learn_prev", "上一词", { onSkip(-1) }, enabled = vm.listenIndex > 0)
            // Play needs a current word with a non-blank id. The label and glyph both follow
            // playing, so one button toggles pause and play.
            IconButton(onPlay, Modifier.semanticsLabel(if (playing) "暂停收听" else "开始收听").size(52.dp).background(blue, RoundedCornerShape(50)), enabled = text(vm.listenWord, "id").isNotBlank()) { Glyph(if (playing) "learn_pause" else "learn_play", Modifier.size(24.dp), Color.White) }
            // Next stays enabled past the last loaded word while the listen data reports remaining
            // above zero; with 5 words at index 4, 4 + 1 < 5 fails, so only remaining decides.
            IconAction("learn_next", "下一词", { onSkip(1) }, enabled = vm.listenIndex + 1 < rows(vm.listen, "words").size || number(vm.listen, "remaining") > 0)
        }
        Spacer(Modifier.width(8.dp))
        IconAction("learn_settings", "收听设置", { vm.setDialog("listen-settings") })
    }
}
