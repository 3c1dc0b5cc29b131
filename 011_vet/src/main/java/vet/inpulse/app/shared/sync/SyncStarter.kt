/*
 * Declares a sync contract whose progress is exposed as maps from id to a per-item StateFlow, and
 * derives one item's download progress from that map by following whichever inner flow currently
 * belongs to the id.
 */
package vet.inpulse.app.shared.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.SyncProgress
import kotlin.uuid.Uuid

interface SyncStarter {

    val syncProgress: StateFlow<Map<Uuid, StateFlow<SyncProgress>>>
    fun startSync()
    fun cancelSync()
    val currentDownloads: StateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>>
    fun downloadRecordData(recordId: Uuid)
    fun downloadEcgAnalysisIfRemoteIsNewer(ecgReportId: Uuid)

    /**
     * distinctUntilChanged re-subscribes only when the id's StateFlow instance changes, and
     * transformLatest drops the old one, so removing the entry switches output to Idle(id) instead
     * of keeping the last progress.
     */
    fun observeDownload(id: Uuid): Flow<SyncDownloadProgress> =
        currentDownloads
            .map { it[id] }
            .distinctUntilChanged()
            .transformLatest { stateFlow ->
                // No running download for this id: report it as idle
                emitAll(stateFlow ?: MutableStateFlow(SyncDownloadProgress.Idle(id)))
            }

}
