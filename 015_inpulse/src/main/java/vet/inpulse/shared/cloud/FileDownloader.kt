/*
 * Declares the download contract: a progress flow that writes the remote file into a
 * caller-supplied okio Sink, plus a lookup of the remote response headers.
 */
package vet.inpulse.shared.cloud

import kotlinx.coroutines.flow.Flow
import okio.Sink

public interface FileDownloader {

    /**
     * Download file with progress
     */
    public fun downloadWithProgress(url: String, output: Sink): Flow<DownloadProgress>

    public suspend fun getRemoteHeaders(url: String): Result<Map<String, List<String>>>
}
