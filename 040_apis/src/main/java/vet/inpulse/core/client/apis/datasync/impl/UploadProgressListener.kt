/*
 * Relays Ktor upload progress callbacks into a coroutine channel, logging each one and sending it
 * as UploadProgress.Uploading.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.content.ProgressListener
import kotlinx.coroutines.channels.ProducerScope
import vet.inpulse.core.client.apis.UploadProgress

private class UploadProgressListener(
    private val api: DataSyncApiKtor,
    private val producer: ProducerScope<UploadProgress>
) : ProgressListener {
    override suspend fun onProgress(bytesSentTotal: Long, contentLength: Long?) {
        api.logger.d { "$bytesSentTotal - $contentLength" }
        // trySend never suspends, so a full or closed channel drops this update instead of
        // stalling the upload.
        producer.trySend(
            UploadProgress.Uploading(
                bytesSentTotal,
                contentLength
            )
        )
    }
}
