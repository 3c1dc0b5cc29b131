/*
 * Maps a shared DownloadProgress to a fraction, 0f to 1f, or -1f when the percentage is unknown.
 */
@file:JvmName("SyncDownloaderKt")

package vet.inpulse.core.client.cloudSync

import vet.inpulse.shared.cloud.DownloadProgress

internal fun DownloadProgress.calculateProgress(): Float = when (this) {
	DownloadProgress.Completed -> 1f
	// -1 when the percentage is unknown
	is DownloadProgress.Downloading -> percent ?: -1f
	is DownloadProgress.Failed -> 1f
	DownloadProgress.NotStarted -> 0f
}
