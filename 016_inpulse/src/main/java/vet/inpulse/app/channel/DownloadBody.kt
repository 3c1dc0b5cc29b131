package vet.inpulse.app.channel

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream

/**
 * Streams the response body to [tempFile] in 8KB chunks. When the server
 * reports a content length, [onProgress] receives the downloaded fraction
 * after every chunk.
 */
internal suspend fun HttpResponse.writeBodyTo(tempFile: File, onProgress: (Float) -> Unit) {
    // A missing length becomes -1, so the guard below skips progress reports rather than dividing
    // by zero or a negative size.
    val totalSize = contentLength() ?: -1L
    val channel = bodyAsChannel()
    var downloaded = 0L

    val outputStream = FileOutputStream(tempFile)
    try {
        val buffer = ByteArray(8192)
        // The loop ends only once the channel closes for reading. A read that returns zero or
        // fewer bytes writes nothing.
        while (!channel.isClosedForRead) {
            val bytesRead = channel.readAvailable(buffer)
            if (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)
                downloaded += bytesRead
                if (totalSize > 0) {
                    // Example: with a total size of 20000 bytes, chunks of 8192 bytes give 0.41,
                    // then 0.82, then 1.0.
                    onProgress(downloaded.toFloat() / totalSize.toFloat())
                }
            }
        }
    } finally {
        // Closing happens even when a read or write fails, so the file handle is never left open.
        outputStream.close()
    }
}
