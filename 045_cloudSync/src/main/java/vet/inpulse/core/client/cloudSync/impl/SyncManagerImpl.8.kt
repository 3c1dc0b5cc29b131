package vet.inpulse.core.client.cloudSync.impl

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import okio.Path
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named
import vet.inpulse.core.client.apis.datasync.EntitiesSynchronizerApi
import vet.inpulse.core.client.cloudSync.SyncManager
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.impl.perEntity.FailedSyncElement
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSyncResult
import vet.inpulse.core.client.cloudSync.phaseBank.PhraseBankSynchronizer
import vet.inpulse.core.client.database.LoadTelemedicineReportRequestsWithError
import vet.inpulse.core.client.database.synchronization.SyncDBConnector
import vet.inpulse.core.models.cloud.dto.SynchronizableDTO
import vet.inpulse.core.models.model.SynchronizableType
import vet.inpulse.shared.log.LoggerInterface

@OptIn(ExperimentalUuidApi::class)
internal class SyncManagerImpl : SyncManager, KoinComponent {

    private val phraseBankSynchronizer: PhraseBankSynchronizer = get()
    private val phraseBankFolder: Path = get(named(PhraseBankSynchronizer.PATH))
    private val logger: LoggerInterface = get()

    /**
     * The total must equal the number of steps the run will report. Example: with 5 synchronizable
     * types and uploadRecordData true, 1 + 5 + 1 + 4 = 11.
     */
    private fun calculateTotalSyncSteps(uploadRecordData: Boolean): Int {
        var numSteps = 0

        numSteps += 1

        // One step per synchronizable type
        numSteps += SynchronizableType.entries.size

        // Record data upload, only when requested
        if (uploadRecordData) {
            numSteps += 1
        }

        numSteps += 1

        numSteps += 1

        numSteps += 1

        numSteps += 1

        return numSteps
    }

    override fun getKoin() = super<KoinComponent>.getKoin()

    private fun failedSyncElement(
        request: LoadTelemedicineReportRequestsWithError,
        errorMsg: String
    ) = FailedSyncElement(request.id.toString(), "EcgRemoteReportRequest", errorMsg)

    /**
     * Synchronizes the user's phrase bank.
     *
     * @param userId The user ID.
     * @return The synchronization step.
     */
    private suspend fun syncPhraseBank(userId: String): SyncStep {
        // Each user has their own file named after the id, e.g. user "abc" maps to abc.json inside
        // phraseBankFolder.
        val phraseBankPath = phraseBankFolder.resolve("$userId.json")
        val result = phraseBankSynchronizer.synchronizeUserPhraseBank(userId, phraseBankPath)

        logger.d { "User: $userId" + " - Phrase Bank synchronization result: $result" }

        return when (result) {
            is PhraseBankSyncResult.Success -> {
                when (result) {
                    // Phrase bank didn't change, nothing to do
                    PhraseBankSyncResult.Success.NoChanges -> syncPhraseBankOk(0, 0)
                    // Phrase bank uploaded
                    PhraseBankSyncResult.Success.Uploaded -> syncPhraseBankOk(1, 0)
                    // Phrase bank downloaded
                    PhraseBankSyncResult.Success.Downloaded -> syncPhraseBankOk(0, 1)
                }
            }

            is PhraseBankSyncResult.Failure -> {
                SyncStep.Failed(
                    SyncStepType.PHRASE_BANK,
                    SyncErrorCause.UNKNOWN,
                    result.error ?: IllegalStateException("Unknown error")
                )
            }
        }
    }

    /**
     * Counts are (sent, downloaded): an upload reports 1 sent, a download 1 downloaded, and no
     * change reports 0 for both.
     */
    private fun syncPhraseBankOk(sent: Int, downloaded: Int) =
        SyncStep.Completed(SyncStepType.PHRASE_BANK, sent, downloaded, emptyList())

    /**
     * Helper class for synchronizing entities.
     *
     * @property maxSteps The maximum number of steps.
     * @property repo The database connector.
     * @property synchronizer The entities synchronizer.
     */
    private class SyncHelper(
        val maxSteps: Int,
        val repo: SyncDBConnector,
        val synchronizer: EntitiesSynchronizerApi,
    ) {
        val stepLock = Mutex()
        val steps = mutableMapOf<Uuid, SyncStep>()
        var closed = false
        // Starts with no steps but already reports maxSteps as the total, so progress can be shown
        // against the full count from the first emission.
        var progress =
            SyncProgress.Running(emptyList(), maxSteps)

        /**
         * Updates the progress of a synchronization step.
         *
         * @receiver The producer scope.
         * @param stepId The ID of the step.
         * @param step The synchronization step.
         */
        suspend fun ProducerScope<SyncProgress>.updateStepProgress(
            stepId: Uuid,
            step: SyncStep
        ) {
            // The lock makes the map write and the snapshot send one unit, so concurrent steps
            // never emit a list taken while another step is still writing.
            stepLock.withLock {
                steps[stepId] = step
                // After the helper is closed, steps are still recorded in the map but no further
                // Running progress is sent.
                if (!closed) {
                    // Each send carries a copy of every step seen so far, not just the one that
                    // changed.
                    send(SyncProgress.Running(steps.values.toList(), maxSteps))
                }
            }
        }

        /**
         * Executes a synchronization step.
         *
         * @receiver The producer scope.
         * @param type The type of synchronization step.
         * @param op The operation to execute.
         * @return The synchronization step.
         */
        suspend fun ProducerScope<SyncProgress>.executeStep(
            type: SyncStepType,
            op: suspend () -> SyncStep,
        ): SyncStep {
            // A fresh random id per call keeps each invocation as its own entry in the steps map,
            // so repeated runs of the same type never overwrite each other.
            val stepId = Uuid.random()
            val running = SyncStep.Running(type)
            updateStepProgress(stepId, running)

            // The Running entry is published before op runs, so observers see the step as in
            // progress while it executes.
            val stepResult = op()
            // Reusing stepId replaces that step's Running entry with its final result instead of
            // adding a second entry.
            updateStepProgress(stepId, stepResult)

            // Only NETWORK and UNAUTHORIZED failures abort the whole run by throwing; any other
            // cause returns the Failed step and lets later steps proceed.
            if (stepResult is SyncStep.Failed) {
                when (stepResult.cause) {
                    SyncErrorCause.NETWORK,
                    SyncErrorCause.UNAUTHORIZED -> throw EarlyExitException(
                        stepResult.cause,
                        stepResult.error
                    )

                    // We can continue with the rest of the steps
                    else -> Unit
                }
            }
            return stepResult
        }

        /**
         * Synchronizes entities of a specific type.
         *
         * @receiver The producer scope.
         * @param type The type of synchronization step.
         * @return The synchronization step.
         */
        suspend fun <T : SynchronizableDTO> ProducerScope<SyncProgress>.sync(
            type: SyncStepType
        ): SyncStep = executeStep(type) {
            syncEntities<T>(repo, synchronizer, type)
        }
    }
}
