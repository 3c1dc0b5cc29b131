/*
 * Downloads a URL into a sink as a flow: NotStarted, then one Downloading value per chunk with the
 * running byte count and the content length, then Completed or Failed. Any non-cancellation error,
 * including a non-success status, ends as Failed instead of being thrown. Header lookup uses a
 * HEAD request and returns a Result.
 */
package vet.inpulse.core.client.shared.cloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.request.head
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okio.Sink
import okio.buffer
import okio.use
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.cloud.DownloadProgress
import vet.inpulse.shared.cloud.FileDownloader

/**
 * Downloads files over the given client. The output sink is always closed when the download ends,
 * whether it completed or failed.
 */
class ClientFileDownloader(private val client: HttpClient) : FileDownloader {

    private val logger = apiLogModule.getLogger("ClientFileDownloader")

    /**
     * The flow is cold: nothing is requested until it is collected.
     */
    override fun downloadWithProgress(url: String, output: Sink): Flow<DownloadProgress> = flow {
        emit(DownloadProgress.NotStarted)
        // The error is captured instead of emitted inside the try, so the final value is emitted
        // only after use has closed, and so flushed, the buffered sink.
        val failure = try {
            output.buffer().use { sink ->
                client.prepareGet(url).execute { response ->
                    if (!response.status.isSuccess()) {
                        // Thrown before any byte is written, so the sink is closed empty and
                        // Failed carries the server's error.
                        throw ApiException.fromResponse(response)
                    }
                    // Null when the server sends no Content-Length, and Downloading then carries
                    // no total.
                    val total = response.contentLength()
                    val channel = response.bodyAsChannel()
                    val buffer = ByteArray(BUFFER_SIZE)
                    var downloaded = 0L
                    while (true) {
                        // A negative count means the channel is closed and the body is complete.
                        val read = channel.readAvailable(buffer, 0, buffer.size)
                        if (read < 0) break
                        sink.write(buffer, 0, read)
                        downloaded += read
                        // Each read holds at most BUFFER_SIZE bytes, so a 20 KiB body gives at
                        // least three Downloading values.
                        emit(DownloadProgress.Downloading(downloaded, total))
                    }
                }
            }
            null
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown before the general catch, which would otherwise turn a cancelled collection
            // into Failed.
            throw e
        } catch (e: Exception) {
            logger.w(e) { "Failed to download $url" }
            e
        }
        emit(if (failure == null) DownloadProgress.Completed else DownloadProgress.Failed(failure))
    }

    /**
     * Header names are lowercased, so lookups such as "last-modified" or "etag" do not depend on
     * how the server spelled them.
     */
    override suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>> = runCatching {
        // HEAD fetches only the headers, not the body.
        val response = client.head(url)
        if (!response.status.isSuccess()) {
            throw ApiException.fromResponse(response)
        }
        // Should two names lowercase to the same key, associate keeps the values of the last one.
        response.headers.entries().associate { (name, values) -> name.lowercase() to values }
    }

    private companion object {
        const val BUFFER_SIZE = 8 * 1024
    }
}
