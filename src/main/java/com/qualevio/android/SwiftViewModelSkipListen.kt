package com.qualevio.android

import com.qualevio.android.data.number
import com.qualevio.android.data.rows

internal suspend fun SwiftViewModel.skipListenBy(delta: Int) {
    // Skipping forward at or past the last word starts the next round when words remain.
    if (delta > 0 && listenIndex + 1 >= listen.rows("words").size && listen.number("remaining") > 0) nextListenRound()
    else listenProgress((listenIndex + delta).coerceIn(0, (listen.rows("words").size - 1).coerceAtLeast(0)))
}
