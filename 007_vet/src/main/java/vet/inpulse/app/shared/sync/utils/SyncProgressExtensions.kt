/*
 * Suspends until a progress flow reaches an end state and returns that state, for downloads and
 * for uploads. Failures count as end states, so callers must check the result. If the flow ends
 * first, `first` throws NoSuchElementException.
 */
package vet.inpulse.app.shared.sync.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import vet.inpulse.core.client.apis.UploadProgress
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

suspend fun Flow<SyncDownloadProgress>.waitForDownloadCompletion(): SyncDownloadProgress {
	return first { progress ->
		when (progress) {
			is SyncDownloadProgress.Completed,
			is SyncDownloadProgress.AlreadyDownloaded,
			is SyncDownloadProgress.Error -> true

			is SyncDownloadProgress.Idle,
			is SyncDownloadProgress.Preparing,
			is SyncDownloadProgress.Downloading -> false
		}
	}
}

suspend fun Flow<UploadProgress>.waitForUploadCompletion(): UploadProgress {
	// With no else branch, this `when` must cover every upload state, so a new state cannot
	// compile until it is sorted here.
	return first { progress ->
		when (progress) {
			is UploadProgress.Completed,
			is UploadProgress.Failed -> true

			is UploadProgress.Uploading,
			UploadProgress.NotStarted -> false
		}
	}
}
