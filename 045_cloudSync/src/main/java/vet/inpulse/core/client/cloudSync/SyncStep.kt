package vet.inpulse.core.client.cloudSync

import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause
import vet.inpulse.core.client.cloudSync.impl.perEntity.FailedSyncElement

/**
 * Represents a step of the sync operation.
 * Each step is characterized by its type and result metadata.
 */
sealed interface SyncStep {

    /**
     * Steps of one sync are told apart by this type; the step classes enforce no uniqueness of
     * type within a list.
     */
    val type: SyncStepType

    /**
     * Indicates that the step is currently in progress.
     *
     * @param type The type of the step.
     */
    data class Running(override val type: SyncStepType) : SyncStep

    /**
     * Indicates that the step has completed execution.
     * May represent either success or failure depending on [success].
     *
     * @param type The type of the step
     * @param sent Number of entities successfully sent to the server.
     * @param downloaded Number of entities successfully downloaded from the server.
     * @param errors List of element-level errors. If not empty, [success] will be `false`.
     */
    data class Completed(
        override val type: SyncStepType,
        val sent: Int,
        val downloaded: Int,
        val errors: Collection<FailedSyncElement>,
    ) : SyncStep {

        /**
         * Returns `true` if the syncing of the step was successful.
         *
         * A step is considered successful if no errors occurred
         */
        val success: Boolean
            get() = errors.isEmpty()
    }

    /**
     * Indicates that the step failed and did not complete.
     *
     * @param type The type of the step.
     * @param cause The category of error that occurred during the sync.
     * @param error Optional throwable that caused the failure.
     */
    data class Failed(
        override val type: SyncStepType,
        val cause: SyncErrorCause,
        val error: Throwable?,
    ) : SyncStep
}
