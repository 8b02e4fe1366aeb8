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

// Shared button contents used by Help.kt.
internal object `ComposableSingletons$HelpKt` {

    /**
     * The icon tone reads the theme's primary colour, so it follows theme switches.
     */
    internal val `lambda$1156269761`: @Composable RowScope.() -> Unit = {
        HelpGlyph(kind = "message", modifier = Modifier.size(16.dp), tone = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(5.dp))
        Text(text = "提交反馈", fontSize = 13.sp)
    }

    /**
     * Differs from the variant below only in font size (14.sp versus 13.sp), so keep the label
     * text matched.
     */
    internal val `lambda$1940805715`: @Composable RowScope.() -> Unit = {
        GlyphLabel(text = "提交反馈", kind = "arrow", fontSize = 14.sp)
    }

    internal val `lambda$-472792034`: @Composable RowScope.() -> Unit = {
        GlyphLabel(text = "提交反馈", kind = "arrow", fontSize = 13.sp)
    }

}
