/*
 * Hands a PDF that is already held as a byte array to the Android print framework. The layout step
 * reports one document named by the filename. The write step then copies every byte to the
 * destination and reports all pages as written.
 */
package com.qualevio.android.ui

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.FileOutputStream

class PdfPrintAdapter(private val filename: String, private val bytes: ByteArray) : PrintDocumentAdapter() {
    override fun onLayout(old: PrintAttributes?, attributes: PrintAttributes?, signal: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) {
        // A cancelled signal ends layout early. Otherwise layout finishes with the document info
        // and reports that the content changed.
        if (signal?.isCanceled == true) callback.onLayoutCancelled() else callback.onLayoutFinished(PrintDocumentInfo.Builder(filename).setContentType(0).build(), true)
    }
    override fun onWrite(pages: Array<PageRange>?, destination: ParcelFileDescriptor, signal: CancellationSignal?, callback: WriteResultCallback) {
        try {
            // The requested page ranges are ignored and the whole array is written. Any exception
            // is passed to onWriteFailed with its message.
            if (signal?.isCanceled == true) callback.onWriteCancelled() else { FileOutputStream(destination.fileDescriptor).use { it.write(bytes) }; callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
        } catch (e: Exception) { callback.onWriteFailed(e.message) }
    }
}
