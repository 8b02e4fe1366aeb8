package com.qualevio.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Shared panel contents used by AuthPersonal.kt.
internal object `ComposableSingletons$AuthPersonalKt` {

    /**
     * Fixed content: the word, transcription and both captions are literals, so this panel always
     * shows the same entry. ColumnScope stacks the four lines.
     */
    internal val `lambda$1281930224`: @Composable ColumnScope.() -> Unit = {
        Text(text = "WORD OF THE DAY", color = textMuted, fontSize = 11.sp, letterSpacing = 1.4.sp)
        Text(text = "discover", color = textInk, fontSize = 30.sp, fontWeight = FontWeight.SemiBold)
        Text(text = "[dɪˈskʌvə] · 发现", color = textInk, fontSize = 14.sp)
        Text(text = "发现一个单词，也发现一点进步。", color = textMuted, fontSize = 12.sp)
    }

}
