package vet.inpulse.app.registration.viewModels.records.ecg

import vet.inpulse.core.client.cloudSync.SyncProgress

/**
 * Completed, Failed and Interrupted all count as finished, so callers stop waiting on success and
 * failure alike.
 */
internal class SendExamResult {
    // true once the sync has reached a terminal state
    operator fun invoke(progress: SyncProgress): Boolean = when (progress) {
        is SyncProgress.Completed -> true
        is SyncProgress.Failed -> true
        is SyncProgress.Interrupted -> true
        else -> false
    }
}
