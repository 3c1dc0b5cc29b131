package vet.inpulse.core.client.cloudSync

import vet.inpulse.core.client.cloudSync.impl.SyncErrorCause

/**
 * Represents a progress of the sync operation
 */
sealed interface SyncProgress {

    /**
     * List of all steps of the sync operation.
     * Steps are either running, completed or failed.
     * It collection is empty, it means that the sync operation has not started yet,
     * or Idle state is used
     */
    val steps: List<SyncStep>

    /**
     * Indicates that no sync operation is running
     */
    data object Idle : SyncProgress {
        // Idle has no steps, so consumers can read steps without checking which state they hold.
        override val steps: List<SyncStep> = emptyList()
    }

    /**
     * Indicates that the sync operation is running
     * @param steps List of all steps of the sync operation.
     * @param maxSteps The total number of steps that will be executed during the sync operation.
     */
    data class Running(
        override val steps: List<SyncStep>,
        val maxSteps: Int
    ) : SyncProgress {

        /**
         * Returns the progress of the sync operation.
         * The progress is calculated as the number of steps that are no longer running divided by the total number of steps.
         *
         */
        val progress: Float
            get() = if (maxSteps > 0) {
                // Failed and Completed steps both count as done, so a run whose steps all finished
                // gives 1.0 even if some failed; e.g. 3 non-running steps of maxSteps 4 give 0.75.
                // The result can exceed 1 if the list holds more steps than maxSteps.
                steps.filterNot { it is SyncStep.Running }.size.toFloat() / maxSteps
            } else {
                // A maxSteps of zero or less reports full progress instead of dividing by zero.
                1f
            }

    }

    /**
     * Indicates that the sync operation is completed.
     */
    data class Completed(
        override val steps: List<SyncStep>,
    ) : SyncProgress {

        /**
         * Returns `true` if the sync operation was successful.
         *
         * A sync is considered successful if:
         * - All steps are of type [SyncStep.Completed].
         * - Each step is marked as successful (i.e., `success == true`).
         *
         */
        val success: Boolean
            get() = steps.all { step -> step is SyncStep.Completed && step.success }
    }

    /**
     * Indicates that the sync operation failed.
     */
    data class Failed(
        val cause: SyncErrorCause,
        val ex: Throwable?,
        override val steps: List<SyncStep>
    ) : SyncProgress

    /**
     * Indicates that the sync operation has been interrupted.
     */
    data class Interrupted(
        override val steps: List<SyncStep>,
    ) : SyncProgress

}
