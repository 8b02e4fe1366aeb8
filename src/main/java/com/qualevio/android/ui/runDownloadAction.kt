package com.qualevio.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.qualevio.android.SwiftViewModel
import com.qualevio.android.data.flag
import com.qualevio.android.data.text
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun runDownloadAction(
    job: JSONObject,
    vm: SwiftViewModel,
    action: String,
    save: ManagedActivityResultLauncher<String, Uri?>,
    context: Context,
    pending: MutableState<Pair<String, ByteArray>?>
) {
    // Templates use a built-in CSV sample and make no network call.
    val template = job.flag("template")
    val bytes = if (template) {
        "word,meaning,example,pos\nexample,示例,This is an example.,n.\n".toByteArray()
    } else {
        vm.api.download("/exports/${job.text("id")}/download")
    }
    // Defaults to PDF and is lowercased. For example, "XLSX" gives a .xlsx name and the
    // spreadsheet MIME type.
    val format = job.text("format", "PDF").lowercase()
    val name = "QualeVio-${if (template) "模板" else job.text("id")}.$format"
    // Bytes are parked in pending before the picker opens, so its result can write them.
    if (action == "save") {
        pending.value = name to bytes
        save.launch(name)
        return
    }
    // mkdirs is harmless when the directory already exists.
    val dir = File(context.cacheDir, "downloads").apply { mkdirs() }
    val file = File(dir, name)
    withContext(Dispatchers.IO) { file.writeBytes(bytes) }
    // The authority is the package name plus ".files".
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    // Unlisted formats fall back to text/plain.
    val mime = when (format) { "pdf" -> "application/pdf"; "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; "png" -> "image/png"; else -> "text/plain" }
    // Printing uses the in-memory bytes, not the cached file.
    if (action == "print") {
        (context.getSystemService(Context.PRINT_SERVICE) as PrintManager).print(name, PdfPrintAdapter(name, bytes), null)
        return
    }
    // Any action other than save, print or share opens a viewer.
    val intent = if (action == "share") Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
    else Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
    // Lets the receiving app read the content URI.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(intent, if (action == "share") "分享学习材料" else "预览学习材料"))
}
