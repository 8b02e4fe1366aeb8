package com.qualevio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared button contents used by HomeBooks.kt.
internal object `ComposableSingletons$HomeBooksKt` {

    /**
     * Held as a single object property, so callers share it rather than rebuilding the content.
     */
    internal val `lambda$-364000033`: @Composable RowScope.() -> Unit = {
        Text(text = "开始新词学习", fontWeight = FontWeight.SemiBold)
    }

}
