/*
 * Lazily builds a debug message for a failed analysis download; the string is formatted only when
 * invoked.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlin.uuid.Uuid

import vet.inpulse.core.client.cloudSync.SyncDownloadProgress

internal class DownloadFailedMessage(
    private val id: Uuid,
    private val result: SyncDownloadProgress
): () -> String {
    override fun invoke(): String =
        "Failed to download analysis for report $id; result: $result"
}
