package com.qualevio.android.ui

import androidx.compose.foundation.ScrollState

/** Сброс прокрутки на начало. */
suspend fun scrollToStart(scroll: ScrollState) {
    // scrollTo jumps without animation and suspends until the offset is applied.
    scroll.scrollTo(0)
}
