package com.qualevio.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.flag
import com.qualevio.android.data.text

// Body of the listening card: the word (or a hint while hidden), its phonetic line,
// the pure-focus and hide toggles, and the word details.
@Composable
private fun ColumnScope.listenScreenContent(model: SwiftViewModel) {
    Box(
        Modifier.fillMaxWidth()
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 44.dp)
                .padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (model.listenHidden) {
                Text(
                    "专注听音，\n唤醒记忆。",
                    Modifier.fillMaxWidth(),
                    color = textInk,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 46.sp,
                    softWrap = false,
                    maxLines = 2
                )
            } else {
                // A single unwrapped line inside a horizontal scroll lets a long word scroll
                // instead of wrapping or being cut off.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // The fallback text appears only once listening data has loaded, so nothing
                    // shows while it is still loading.
                    Text(
                        text(model.listenWord, "word", if (model.listeningLoaded) "暂无可收听单词" else ""),
                        color = textInk,
                        fontSize = 40.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 46.sp,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
            // The accent defaults to "us", and any value but "uk" gets the US prefix. The IPA key
            // is built from that same value, so "uk" reads "ipa_uk". A blank id means there is no
            // word, so the line stays empty. A missing IPA shows "—".
            val phonetic = if (model.listenHidden) {
                "文字已隐藏"
            } else if (text(model.listenWord, "id").isBlank()) {
                ""
            } else {
                val prefix = if (text(model.listeningPrefs, "accent", "us") == "uk") "英" else "美"
                "$prefix /${
                    text(model.listenWord, "ipa_${text(model.listeningPrefs, "accent", "us")}").ifBlank { "—" }
                }/"
            }
            Text(phonetic, color = textMuted, fontSize = 12.sp, lineHeight = 21.sp)
        }
        // The icons are drawn after the column in the Box, so they sit over its top corners. The
        // 44dp side padding keeps the text clear of them.
        IconAction(if (model.pureFocus) "learn_minimize" else "learn_maximize", if (model.pureFocus) "退出纯净全屏" else "进入纯净全屏", { model.pureFocus = !model.pureFocus }, Modifier.align(Alignment.TopStart))
        IconAction(if (model.listenHidden) "learn_eyeoff" else "learn_eye", if (model.listenHidden) "显示学习内容" else "隐藏学习内容", { model.listenHidden = !model.listenHidden }, Modifier.align(Alignment.TopEnd))
    }
    Spacer(Modifier.height(8.dp))
    // Details are shown only while the text is visible and the "details" preference is not off.
    // The preference defaults to on.
    if (!model.listenHidden && flag(model.listeningPrefs, "details", true)) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The id 42 gives "listen:42".
            WordDetail(model.listenWord, "listen:${text(model.listenWord, "id")}")
        }
    }
}
