package com.qualevio.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared button contents used by Dialogs.kt.
internal object `ComposableSingletons$DialogsKt` {

    /**
     * Editing this label changes every button that passes this content.
     */
    internal val `lambda$-445219325`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

}
