package vet.inpulse.core.client.cloudSync.impl

import io.ktor.http.Url
import java.io.IOException
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.format.DateTimeComponents
import kotlinx.datetime.parse
import okio.FileSystem
import okio.Path
import okio.Sink
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.cloud.FileDownloader
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.containsNormalized

internal val logger: LoggerInterface = apiLogModule.getLogger("DownloadSyncFile")

/**
 * Retrieves the "last-modified" header value from a remote resource accessed via the given URL.
 *
 * @param url The URL of the remote resource to retrieve the "last-modified" header from.
 * @return A Result containing the Instant value of the "last-modified" header, or a failure
 * with [NoSuchElementException] if the resource does not have a "last-modified" header.
 */
suspend fun FileDownloader.getLastModifiedFromHeader(url: String): Result<Instant> =
    withContext(Dispatchers.IO) {
        try {
            // A failed header fetch is rethrown here and returned as the same failure by the catch
            // below, so callers always get a Result and never an exception.
            val headers = getRemoteHeaders(url).getOrThrow()
            // Checked before parsing so the failure names the URL; getLastModifiedFromHeaders
            // would fail anyway but without saying which resource.
            if (!headers.containsKey("last-modified")) {
                throw NoSuchElementException("header last-modified was not found on $url")
            }

            Result.success(getLastModifiedFromHeaders(headers).getOrThrow())
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

/**
 * Retrieves the ETag value from a remote resource accessed via the given URL.
 *
 * @param url The URL of the remote resource to retrieve the ETag header from.
 * @return A Result containing the ETag value as a String, or null if the ETag header is not present.
 */
suspend fun FileDownloader.getETagFromHeader(url: String): Result<String?> =
    withContext(Dispatchers.IO) {
        try {
            val headers = getRemoteHeaders(url).getOrThrow()
            // A missing ETag is a success holding null, not a failure, unlike Last-Modified.
            Result.success(getETagFromHeadersOrNull(headers))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

/**
 * Helper function to extract the ETag header value from a map of HTTP headers
 */
fun getETagFromHeadersOrNull(headers: Map<String, List<String>?>): String? {
    // Any header whose name containsNormalized "etag" matches, and when several do, the first in
    // the map's iteration order wins. Only that header's first value is used, with every double
    // quote stripped, so "abc" becomes abc.
    return headers.filterKeys { it.containsNormalized("etag") }.values.firstOrNull()?.firstOrNull()?.replace("\"", "")
}

/**
 * Helper function to extract the `Last-Modified` header value from a map of HTTP headers
 */
fun getLastModifiedFromHeaders(headers: Map<String, List<String?>>) = kotlin.runCatching {
    // The lookup is an exact, case-sensitive key, unlike the ETag helper, so a map keyed
    // "Last-Modified" yields no value and fails here.
    val stringDate = headers["last-modified"]?.firstOrNull()
    if (stringDate != null) {
        // Expects an RFC 1123 date such as "Tue, 15 Nov 1994 08:12:31 GMT"; any other format makes
        // parsing throw, which runCatching turns into a failure.
        Instant.parse(stringDate, DateTimeComponents.Formats.RFC_1123)
    } else {
        logger.d { "last-modified header was not found on headers: ${headers.keys.joinToString(",")}" }
        throw NoSuchElementException("last-modified was not found on headers")
    }
}

suspend fun FileDownloader.getLastModifiedFromHeader(url: Url): Result<Instant> {
    return getLastModifiedFromHeader(url.toString())
}

/**
 * Downloads a sync file from a URL to a specified file path, reporting progress along the way.
 *
 * @param id The unique identifier of the file being downloaded
 * @param filePath The path where the file should be saved
 * @param fileUrl The URL of the file to download
 * @param fileSystem The filesystem where the file should be stored
 * @return A Flow of SyncDownloadProgress events indicating the current state of the download operation
 */
fun FileDownloader.downloadSyncFileToPath(
    id: Uuid,
    filePath: Path,
    fileUrl: Url,
    fileSystem: FileSystem = FileSystem.SYSTEM
): Flow<SyncDownloadProgress> = flow {
    // Opening the sink creates or truncates the file before any network work starts, so a failed
    // download can leave an empty or partial file behind.
    val output = try {
        fileSystem.sink(filePath)
    } catch (ex: IOException) {
        emit(
            SyncDownloadProgress.Error(id, SyncDownloadErrorCause.LOCAL_FILESYSTEM_ISSUES, ex)
        )
        // Ends the flow after a single Error, without trying the download.
        return@flow
    }

    // The sink is handed over but is never closed in this function.
    downloadSyncFile(id, fileUrl, output).collect { emit(it) }
}

/**
 * Downloads a file from a remote URL and writes it to the provided output sink.
 * Progress can be monitored via the returned Flow of [SyncDownloadProgress] objects.
 *
 * @param id The unique identifier of the file being downloaded
 * @param fileUrl The URL to download the file from
 * @param output The sink to write the downloaded file to
 * @return A Flow of [SyncDownloadProgress] events for the download operation
 */
fun FileDownloader.downloadSyncFile(
    id: Uuid,
    fileUrl: Url,
    output: Sink
): Flow<SyncDownloadProgress> = flow {
    val downloadFlow = downloadWithProgress(fileUrl.toString(), output)

    downloadFlow.collect(DownloadProgressCollector(this, id))
}
