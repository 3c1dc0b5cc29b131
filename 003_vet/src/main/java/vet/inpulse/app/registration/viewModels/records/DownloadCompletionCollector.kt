package vet.inpulse.app.registration.viewModels.records

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

/**
 * Maps download progress to whether the download has finished or was already done.
 */
internal class DownloadCompletionCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		// The cast throws ClassCastException if an upstream value is not SyncDownloadProgress.
		value as SyncDownloadProgress

		// AlreadyDownloaded counts as complete too, and every other progress state emits false.
		collector.emit(value is SyncDownloadProgress.Completed || value is SyncDownloadProgress.AlreadyDownloaded)
	}
}
