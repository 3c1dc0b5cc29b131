/*
 * Cancels the referenced save-forward job and suspends until it has finished.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun cancelSaveForward(saveForwardJob: Ref.ObjectRef<Job?>) {
    // When the reference holds null, nothing is cancelled and the call returns at once.
    saveForwardJob.element?.cancelAndJoin()
}
