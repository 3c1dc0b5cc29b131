/*
 * Adapts a file download's progress flow into sync download progress. Each event is tagged with
 * one id, and failures are converted into a sync error cause while the original error is kept.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.cloud.DownloadProgress

// Forwards the progress of one file download as sync download progress for the given id
internal class DownloadProgressCollector(private val flow: FlowCollector<SyncDownloadProgress>,
                                         private val id: Uuid
) : FlowCollector<DownloadProgress> {
    override suspend fun emit(value: DownloadProgress) {
        // Every value is logged before mapping, including NotStarted.
        logger.d { "Download progress for $id: $value" }
        when (value) {
            is DownloadProgress.Downloading -> flow.emit(SyncDownloadProgress.Downloading(id ,value))
            // NotStarted emits nothing, so collectors see no event until downloading, completion
            // or failure.
            DownloadProgress.NotStarted -> Unit
            DownloadProgress.Completed -> flow.emit(SyncDownloadProgress.Completed(id))
            is DownloadProgress.Failed -> flow.emit(SyncDownloadProgress.Error(id, value.error.toSyncDownloadErrorCause(),value.error))
        }
    }
}
