package com.qualevio.android.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/**
 * Обычное уведомление: заменяет текущий снэкбар коротким сообщением с кнопкой закрытия.
 */
suspend fun showNotice(noticeHost: SnackbarHostState, text: String) {
    // showSnackbar waits until the visible snackbar is gone, so dismissing it first shows the new
    // text immediately.
    noticeHost.currentSnackbarData?.dismiss()
    noticeHost.showSnackbar(
        message = text,
        actionLabel = null,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
}
