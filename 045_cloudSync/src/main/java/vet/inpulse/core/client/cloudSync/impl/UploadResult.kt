/*
 * Outcome of one file upload: the completed progress, the error that stopped it, or nothing to
 * upload.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.client.apis.UploadProgress

sealed interface UploadResult {
    data class Success(
        val result: UploadProgress.Completed,
    ) : UploadResult

    data class Failed(
        val error: Throwable,
    ) : UploadResult

    data object UploadNotNeeded : UploadResult
}
