package com.qualevio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared button contents used by App.kt.
internal object `ComposableSingletons$AppKt` {

    /**
     * Held as an object property, so one instance is created once and shared by every button that
     * uses it. It is not rebuilt on each recomposition.
     */
    internal val `lambda$-1545255114`: @Composable RowScope.() -> Unit = {
        Text(text = "重试")
    }

    internal val `lambda$-1607881221`: @Composable RowScope.() -> Unit = {
        Text(text = "确认提交状态")
    }

    /**
     * Order matters inside the row: a 19.dp icon, then a 7.dp gap, then a 13.sp label.
     */
    internal val `lambda$2135897255`: @Composable RowScope.() -> Unit = {
        Glyph(kind = "appearance", modifier = Modifier.size(19.dp), tone = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(7.dp))
        Text(text = "外观", fontSize = 13.sp)
    }

}
