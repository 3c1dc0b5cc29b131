/*
 * Wraps the progress flow into one-shot downloads: one writes into a given Sink, the other buffers
 * the whole file in memory and returns it.
 */
@file:JvmName("FileDownloaderKt")

package vet.inpulse.shared.cloud

import okio.Buffer
import okio.Sink
import okio.Source

public suspend fun FileDownloader.downloadFile(url: String, output: Sink): Result<Unit> = runCatching {
    // Collecting drives the download, and a Failed item is rethrown so that runCatching turns it
    // into a failed Result.
    downloadWithProgress(url, output).collect { item ->
        if (item is DownloadProgress.Failed) throw item.error
    }
}

public suspend fun FileDownloader.downloadFile(url: String): Source? {
    val source = Buffer()
    return downloadFile(url, source).map {
        // On success the non-local return hands back the filled buffer; a failed Result reaches
        // getOrNull and yields null.
        return source
    }.getOrNull()
}
