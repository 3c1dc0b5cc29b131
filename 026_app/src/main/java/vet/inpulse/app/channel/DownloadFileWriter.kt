/*
 * Copies an HTTP response body into a file in chunks of up to 8192 bytes and reports fractional
 * progress after each chunk, but only when the server sent a positive Content-Length.
 */
package vet.inpulse.app.channel

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream

internal suspend fun writeResponseBody(response: HttpResponse, file: File, onProgress: (Float) -> Unit) {
    val totalBytes = response.contentLength() ?: -1L
    val channel = response.bodyAsChannel()
    var bytesRead = 0L
    val output = FileOutputStream(file)
    val buffer = ByteArray(8192)
    while (!channel.isClosedForRead) {
        val read = channel.readAvailable(buffer)
        if (read > 0) {
            output.write(buffer, 0, read)
            bytesRead += read
            // An unknown length (-1) or a zero length suppresses progress; e.g. 4096 of 16384
            // bytes reports 0.25.
            if (totalBytes > 0) {
                onProgress(bytesRead.toFloat() / totalBytes)
            }
        }
    }
    output.close()
}
