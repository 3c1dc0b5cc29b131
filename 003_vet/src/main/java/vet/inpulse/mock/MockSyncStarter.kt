/*
 * Simulates a cloud sync for one organization without any network work. startSync launches
 * mockSync on an IO scope. mockSync publishes a fresh progress StateFlow under orgId in
 * syncProgress, then a channelFlow emits timed Running and Completed steps that the collector
 * copies into that StateFlow, ending in SyncProgress.Completed. cancelSync cancels the job, and
 * the cancellation handler resets the flow to Idle. currentDownloads stays empty and the download
 * calls do nothing.
 */
package vet.inpulse.mock

import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.shared.sync.SyncStarter
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.client.cloudSync.SyncProgress
import vet.inpulse.core.client.cloudSync.SyncStep
import vet.inpulse.core.client.cloudSync.SyncStepType
import vet.inpulse.core.client.cloudSync.syncLogModule

class MockSyncStarter(val orgId: Uuid = Uuid.random()) : SyncStarter {
    override val syncProgress: MutableStateFlow<Map<Uuid, StateFlow<SyncProgress>>> =
        MutableStateFlow(emptyMap())

    override val currentDownloads:
        MutableStateFlow<Map<Uuid, StateFlow<SyncDownloadProgress>>> =
        MutableStateFlow(emptyMap())

    private val logger = syncLogModule.getLogger("DesktopSyncStarter")
    /**
     * SupervisorJob keeps the scope usable after a failed run, so a later startSync can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.io)
    private var syncJob: Job? = null

    override fun startSync() {
        // A run that is still active is left alone; a finished or cancelled one is replaced by a
        // new job.
        if (syncJob?.isActive == true) {
            return
        } else {
            syncJob = scope.launch {
                mockSync(orgId)
            }
        }
    }

    override fun cancelSync() {
        syncJob?.cancel()
    }

    override fun downloadRecordData(recordId: Uuid) {
        // no mock needed
    }

    override fun downloadEcgAnalysisIfRemoteIsNewer(ecgReportId: Uuid) {
        // no mock needed
    }


    private suspend fun mockSync(orgId: Uuid) {
        val selectedOrgSync = MutableStateFlow<SyncProgress>(SyncProgress.Idle)
        // Adding the pair replaces any earlier flow for the same orgId, so each run gives
        // observers a new flow starting at Idle.
        syncProgress.update { previous -> previous + (orgId to selectedOrgSync) }

        try {
            val simulatedSuccessfulSync = channelFlow<SyncProgress> {
                suspend fun updateProgress(
                    steps: MutableMap<Int, SyncStep>,
                    progress: SyncProgress.Running,
                    stepId: Int,
                    step: SyncStep
                ) {
                    logger.t { "updating progress for step $stepId: $step" }
                    steps[stepId] = step
                    // The shared base progress keeps its empty list, and each send copies it with
                    // a snapshot of every step recorded so far.
                    send(progress.copy(steps = steps.values.toList()))
                }

                val steps = mutableMapOf<Int, SyncStep>()
                val numExtraUploads = 15
                // maxSteps counts one per step type plus the extra uploads, so it is 15 more than
                // SyncStepType.entries.size.
                val totalSyncSteps = SyncStepType.entries.size + numExtraUploads
                val progress = SyncProgress.Running(steps = emptyList(), maxSteps = totalSyncSteps)
                delay(1.seconds)

                SyncStepType.entries.forEach { type ->
                    updateProgress(steps, progress, steps.size, SyncStep.Running(type))
                    delay(50.milliseconds)
                    updateProgress(steps, progress, steps.size, SyncStep.Completed(type, 0, 0, emptyList()))
                }

                repeat(numExtraUploads) {
                    updateProgress(steps, progress, steps.size, SyncStep.Running(SyncStepType.STREAM_DATA))
                    delay(300.milliseconds)
                    updateProgress(steps, progress, steps.size, SyncStep.Completed(SyncStepType.STREAM_DATA, 0, 0, emptyList()))
                }

                send(
                    SyncProgress.Completed(steps = steps.values.toList())
                )

            }
            // Collecting is what runs the producer block, and each emitted value becomes the org's
            // current progress.
            simulatedSuccessfulSync.collect { progress ->
                logger.i { "collecting internal mock sync: $progress" }
                selectedOrgSync.update { progress }
            }

        } catch (e: CancellationException) {
            // Cancelling the job ends up here, which leaves the map entry in place but sets it
            // back to Idle.
            selectedOrgSync.update { SyncProgress.Idle }
        }
    }
}
