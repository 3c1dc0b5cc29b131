/*
 * Forwards each SyncDownloadProgress to the wrapped collector unchanged. Being private at top
 * level, it can be used only within this file.
 */
package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

private class SyncDownloadProgressCollector(private val flow: FlowCollector<SyncDownloadProgress>) : FlowCollector<SyncDownloadProgress> {
    override suspend fun emit(progress: SyncDownloadProgress) {
        flow.emit(progress)
    }
}
