package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * Emits, for each download progress value, whether the download has completed.
 */
internal class DownloadCompletionFlow(private val upstream: Flow<SyncDownloadProgress>): Flow<Boolean> {
	override suspend fun collect(collector: FlowCollector<Boolean>) {
		// Each collection starts a fresh upstream collection, so the flow stays cold and emits one
		// Boolean per progress value.
		upstream.collect(DownloadCompletionCollector(collector))
	}
}
