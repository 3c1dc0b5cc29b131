/*
 * Converts shared DownloadProgress updates into SyncDownloadProgress events tagged with one fixed
 * Uuid. Each converted event goes to the wrapped collector, and every update is logged first.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid
import vet.inpulse.core.client.cloudSync.SyncDownloadErrorCause
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.cloud.DownloadProgress

internal class DownloadProgressCollector(private val flow: FlowCollector<SyncDownloadProgress>, private val id: Uuid) : FlowCollector<DownloadProgress> {
    override suspend fun emit(progress: DownloadProgress) {
        logger.d { "Download progress for $id: $progress" }
        when (progress) {
            is DownloadProgress.Downloading -> {
                flow.emit(SyncDownloadProgress.Downloading(id, progress))
            }

            DownloadProgress.Completed -> {
                flow.emit(SyncDownloadProgress.Completed(id))
            }

            is DownloadProgress.Failed -> {
                flow.emit(
                    SyncDownloadProgress.Error(
                        id,
                        SyncDownloadErrorCause.INTERNET_ISSUES,
                        progress.error
                    )
                )
            }

            // NotStarted is only logged. Nothing is forwarded downstream.
            DownloadProgress.NotStarted -> {}
        }
    }
}
