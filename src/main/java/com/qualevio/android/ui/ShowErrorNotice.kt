package com.qualevio.android.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Заменяет текущий снэкбар уведомлением об ошибке ([ErrorNotice]).
 */
suspend fun showErrorNotice(noticeHost: SnackbarHostState, text: String) {
    // Dismissing first keeps the error from waiting behind the current snackbar.
    noticeHost.currentSnackbarData?.dismiss()
    noticeHost.showSnackbar(ErrorNotice(text))
}
