/*
 * Runs one full database synchronization pass in ordered stages and reports progress through a
 * producer channel. Within each stage, independent steps run concurrently with async and awaitAll,
 * and patients and records run one after another between stages, so each stage starts only after
 * the previous one finishes. Step state and progress in the helper are changed under its stepLock.
 * On an exception, steps still running are marked failed and one Failed message is sent.
 */
package vet.inpulse.core.client.cloudSync.impl

import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.sync.withLock
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.database.synchronization.SyncDBConnector

internal suspend fun CoroutineScope.synchronizeDatabaseBlock(
    helper: SyncManagerImpl.SyncHelper,
    scope: ProducerScope<SyncProgress>,
    uploadRecordData: Boolean,
    impl: SyncManagerImpl,
    connector: SyncDBConnector,
    userId: String,
    orgId: Uuid
) = try {
    // first group of steps, run in parallel
    awaitAll(
        async { helper.syncEstablishmentStep(scope) },
        async { helper.veterinarianStep(scope) },
        async { helper.ownerStep(scope) },
        async { helper.runStaticDataStep(scope, impl) }
    )

    // sync patients
    helper.sync(scope, SyncStepType.PATIENT)

    // sync records
    helper.syncRecords(scope)

    // second group of steps, run in parallel
    awaitAll(
        async { helper.runDrugInfusionSync(scope) },
        async { helper.runMonitorEventSync(scope) },
        async { helper.runNibpResultSync(scope) }
    )

    // upload record data if requested
    if (uploadRecordData) {
        // Only a Completed result counts its sent value; any other result counts as zero, so no
        // second records pass happens.
        val numRecordDataUploaded =
            (helper.executeStep(scope, SyncStepType.RECORD_DATA) {
                impl.syncRecordDataStep(this, connector)
            } as? SyncStep.Completed)?.sent ?: 0

        if (numRecordDataUploaded > 0) {
            // maxSteps grows by numValidRecordTypes so the extra syncRecords pass below is
            // included in the progress total.
            helper.stepLock.withLock {
                helper.progress = helper.progress.copy(
                    maxSteps = helper.progress.maxSteps + numValidRecordTypes
                )
            }

            // records are synced again after record data was uploaded
            helper.syncRecords(scope)
        }
    }
    // The final stage runs the ECG report, report request and phrase bank steps concurrently,
    // after any record data re-sync.
    awaitAll(
        async { helper.runEcgReportSteps(scope, this, impl, connector) },
        async { helper.ecgReportRequestStep(scope, impl, this, connector) },
        async { helper.phraseBankStep(scope, impl, userId) }
    )

    // sync finished successfully
    scope.send(SyncProgress.Completed(helper.steps.values.toList()))
} catch (ex: Exception) {
    helper.stepLock.withLock {
        // Steps that were Running when the exception hit become Failed with UNKNOWN cause; all
        // other steps keep their state.
        val closedSteps = helper.steps.mapValues { (_, step) ->
            when (step) {
                is SyncStep.Running -> {
                    SyncStep.Failed(step.type, SyncErrorCause.UNKNOWN, ex)
                }

                else -> step
            }
        }.values.toList()

        // A non-null result from isEarlyExit is reported with its own cause instead of UNKNOWN.
        ex.isEarlyExit()?.also { syncFailed ->
            impl.logger.d { "Org: $orgId - Synchronization ended early" }
            scope.send(
                SyncProgress.Failed(
                    syncFailed.syncErrorCause,
                    syncFailed.cause,
                    closedSteps
                )
            )
        } ?: run {
            // Cancellation is rethrown so coroutine cancellation propagates instead of being
            // reported as a crash.
            if (ex is CancellationException) throw ex
            impl.logger.e(ex) { "Org: $orgId -synchronization crashed" }

            scope.send(SyncProgress.Failed(SyncErrorCause.UNKNOWN, ex, closedSteps))
        }

        // This is set only after a Failed message has been sent.
        helper.closed = true
    }
}
