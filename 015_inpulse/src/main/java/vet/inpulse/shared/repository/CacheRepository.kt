/*
 * Resolves a URL to its bytes by trying the FileCache first, and otherwise downloading through
 * FileDownloader into memory, caching a copy and returning the downloaded buffer. Any failure
 * other than cancellation is logged and becomes null, so callers only ever see a Source or null.
 */
package vet.inpulse.shared.repository

import java.util.concurrent.CancellationException

import okio.Buffer
import okio.Source

import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.cloud.downloadFile
import vet.inpulse.shared.log.coreLogModule

class CacheRepository(
    val cache: FileCache,
    val downloader: FileDownloader,
) {

    private val logger = coreLogModule.getLogger(this::class)

    suspend fun getResource(url: String?): Source? {
        if (url == null) {
            return null
        }
        return try {
            logger.v { "reading from cache: $url" }
            cache.readFromCache(url)?.let { source ->
                logger.v { "resource found in cache: $url" }
                // A labelled return hands the cached source straight back from getResource, which
                // skips the download.
                return@getResource source
            }
            logger.v { "resource NOT found in cache: $url. Downloading..." }
            downloadToCache(url)
        } catch (ex: Exception) {
            // Cancellation is rethrown so that a cancelled coroutine stops instead of being
            // reported as a missing resource.
            if (ex is CancellationException) throw ex
            logger.w(ex) { "Failed to get resource from cache: $url" }
            return null
        }
    }

    private suspend fun downloadToCache(url: String): Source? {
        val destination = Buffer()
        val result = downloader.downloadFile(url, destination)
        return if (result.isFailure) {
            val ex = result.exceptionOrNull()
            logger.w(ex) { "Failed to download file: $url --- ${ex?.message}" }
            null
        } else {
            logger.v { "resource downloaded successfully: $url" }
            // Peek so the downloaded bytes stay readable by the caller after caching.
            val source = destination.peek()
            cache.writeToCache(url, source)
            destination
        }
    }

}
