/*
 * Runs one full database synchronization, driving a shared helper through fixed phases in order:
 * parallel preload tasks, patient sync, record sync, parallel post tasks, an optional record-data
 * upload that can trigger a second record sync, then parallel finish tasks. Progress goes out
 * through the producer channel and ends with a Completed or Failed message. The helper's steps
 * map, progress and closed flag are shared state, changed here under the helper's step lock.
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

/**
 * Implements a suspend function type with a CoroutineScope receiver, so an instance can be passed
 * where such a block is expected; invoke gets that scope as workScope.
 */
internal class SynchronizeDatabaseBlock(
    private val helper: SyncManagerImpl.SyncHelper,
    private val producer: ProducerScope<SyncProgress>,
    private val uploadRecordData: Boolean,
    private val manager: SyncManagerImpl,
    private val repo: SyncDBConnector,
    private val userId: String,
    private val orgId: Uuid
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(workScope: CoroutineScope) {
        // Each parallel group must finish through awaitAll before the next phase starts; a failing
        // child rethrows from awaitAll into the catch below.
        try {
            // Run the first group of steps in parallel
            listOf(
                workScope.async { helper.preloadTask1(producer) },
                workScope.async { helper.preloadTask2(producer) },
                workScope.async { helper.preloadTask3(producer) },
                workScope.async { helper.preloadTask4(producer, manager) }
            ).awaitAll()
            // Task 5a
            helper.sync(producer, SyncStepType.PATIENT)
            // Task 5b
            helper.syncRecords(producer)
            // Task 6
            listOf(
                workScope.async { helper.postTask1(producer) },
                workScope.async { helper.postTask2(producer) },
                workScope.async { helper.postTask3(producer) }
            ).awaitAll()
            // Task 7
            if (uploadRecordData) {
                val step = helper.executeStep(
                    producer,
                    SyncStepType.RECORD_DATA,
                    recordDataStep(manager, workScope, repo)
                )
                // Any result other than Completed, such as a failed step, counts as zero uploads,
                // so the second record sync is skipped.
                val numRecordDataUploaded = (step as? SyncStep.Completed)?.sent ?: 0
                if (numRecordDataUploaded > 0) {
                    helper.stepLock.withLock {
                        // maxSteps grows before syncRecords runs again, so the progress total
                        // already covers those extra steps; the copy is made under stepLock, the
                        // same lock the failure path uses.
                        helper.progress = helper.progress.copy(
                            maxSteps = helper.progress.maxSteps + numValidRecordTypes // Add record types to max steps right away, since they are synced next
                        )
                    }
                    helper.syncRecords(producer)
                }
            }
            // Task 8
            listOf(
                workScope.async { helper.finishTask1(producer, manager, repo) },
                workScope.async { helper.finishTask2(producer, manager, repo) },
                workScope.async { helper.finishTask3(producer, manager, userId) }
            ).awaitAll()

            // FINISHED
            producer.send(SyncProgress.Completed(helper.steps.values.toList()))
        } catch (ex: Exception) {
            helper.stepLock.withLock {
                // Steps still Running when the exception arrives become Failed with cause UNKNOWN
                // and the caught exception; finished steps are kept unchanged.
                val closedSteps = helper.steps.mapValues { (_, step) ->
                    if (step is SyncStep.Running) {
                        SyncStep.Failed(step.type, SyncErrorCause.UNKNOWN, ex)
                    } else {
                        step
                    }
                }.values.toList()
                // When isEarlyExit returns a value, the failure is reported with its cause and
                // inner exception and logged at debug level instead of error.
                isEarlyExit(ex)?.let { earlyExit ->
                    manager.logger.d { "Org: $orgId - Synchronization ended early" }
                    producer.send(
                        SyncProgress.Failed(
                            cause = earlyExit.syncErrorCause,
                            ex = earlyExit.cause,
                            steps = closedSteps
                        )
                    )
                } ?: if (ex is CancellationException) {
                    // A cancellation not treated as an early exit is rethrown so it propagates;
                    // this leaves the lock block before closed is set.
                    throw ex
                } else {
                    manager.logger.e(ex) { "Org: $orgId -synchronization crashed" }
                    producer.send(
                        SyncProgress.Failed(
                            cause = SyncErrorCause.UNKNOWN,
                            ex = ex,
                            steps = closedSteps
                        )
                    )
                }
                // Reached only after a Failed message was sent, still holding the lock.
                helper.closed = true
            }
        }
    }
}
