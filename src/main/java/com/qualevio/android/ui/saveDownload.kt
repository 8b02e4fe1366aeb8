package com.qualevio.android.ui

import android.content.Context
import android.net.Uri
import com.qualevio.android.SwiftViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveDownload(vm: SwiftViewModel, context: Context, uri: Uri, bytes: ByteArray) {
    withContext(Dispatchers.IO) {
        // A null stream throws here. use closes the stream even if the write fails.
        context.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
    }
    // Set only after the write succeeds.
    vm.message = "文件已保存"
}
