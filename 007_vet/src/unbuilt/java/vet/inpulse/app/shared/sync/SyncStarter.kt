/*
 * Contract for starting and cancelling sync and for requesting downloads. Progress is a state flow
 * mapping each id to its own progress flow.
 */
package vet.inpulse.app.shared.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.SyncProgress
import kotlin.uuid.Uuid

interface SyncStarter {
	fun startSync()
	fun cancelSync()
	val syncProgress: StateFlow<Map<Uuid, StateFlow<SyncProgress>>>

	fun downloadRecordData(recordId: Uuid)
	fun downloadEcgAnalysisIfRemoteIsNewer(ecgReportId: Uuid)
	val currentDownloads: StateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>>

	/**
	 * `transformLatest` drops the old inner flow whenever the map changes and follows the new one.
	 * An id missing from the map gets a single Idle value.
	 */
	fun observeDownload(id: Uuid): Flow<SyncDownloadProgress> {
		return currentDownloads.transformLatest { downloads ->
			emitAll((downloads[id] ?: MutableStateFlow(SyncDownloadProgress.Idle(id))))
		}
	}
}
