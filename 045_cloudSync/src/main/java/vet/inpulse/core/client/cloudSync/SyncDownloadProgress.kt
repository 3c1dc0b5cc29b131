/*
 * Tracks one sync download per id as a sealed set of states, and value turns each state into a
 * single progress number.
 */
package vet.inpulse.core.client.cloudSync

import kotlin.uuid.Uuid
import vet.inpulse.shared.cloud.DownloadProgress

sealed interface SyncDownloadProgress {

	val id: Uuid

	/**
	 * Preparing gives 0f and Downloading defers to calculateProgress, so it can give -1f; Idle,
	 * Completed, AlreadyDownloaded and Error all fall to else and give 1f.
	 */
	val value: Float
		get() = when (this) {
			is Preparing -> 0f
			is Downloading -> progress.calculateProgress()
			else -> 1f
		}

	data class Idle(override val id: Uuid) : SyncDownloadProgress

	data class Preparing(override val id: Uuid) : SyncDownloadProgress

	data class Downloading(
		override val id: Uuid,
		val progress: DownloadProgress
	) : SyncDownloadProgress

	data class Completed(override val id: Uuid) : SyncDownloadProgress

	data class AlreadyDownloaded(override val id: Uuid) : SyncDownloadProgress

	data class Error(
		override val id: Uuid,
		val cause: SyncDownloadErrorCause,
		val error: Throwable?
	) : SyncDownloadProgress

}
