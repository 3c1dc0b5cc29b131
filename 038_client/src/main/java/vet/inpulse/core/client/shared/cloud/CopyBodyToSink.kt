package vet.inpulse.core.client.shared.cloud

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import okio.Sink
import okio.buffer
import okio.use

/**
 * Streams the response body into [sink] without holding it whole in memory, then closes the sink.
 */
suspend fun HttpResponse.copyBodyToSink(sink: Sink) {
    val channel = bodyAsChannel()
    val buffer = ByteArray(8 * 1024)
    // use closes the buffered sink, and with it [sink], also when reading fails.
    sink.buffer().use { output ->
        while (true) {
            val read = channel.readAvailable(buffer, 0, buffer.size)
            // readAvailable returns -1 once the channel is closed and fully read.
            if (read < 0) break
            output.write(buffer, 0, read)
        }
    }
}
