/*
 * Reacts to persistence commands by starting and stopping one forward-recording coroutine. The
 * running job and the session context are held in shared Ref holders, so other code holding the
 * same refs sees them. The recording state flow moves between RECORDING_FORWARD and IDLE to match.
 * All recording inputs are handed unchanged to recordForwardData inside the launched job.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.shared.log.LoggerInterface

/**
 * Internal command collector.
 * Starts forward recording on [AcquisitionPersistenceCommand.StartRecording] and stops it on
 * [AcquisitionPersistenceCommand.StopRecording], keeping [recordingState] in sync.
 */
internal class DiscreteAcquisitionCommandCollector(
    private val saveForwardJob: Ref.ObjectRef<Job?>,
    private val context: Ref.ObjectRef<AcquisitionSessionContext?>,
    private val onStartRecording: suspend () -> AcquisitionSessionContext,
    private val logger: LoggerInterface,
    private val scope: CoroutineScope,
    private val recordingState: MutableStateFlow<RecordingState>,
    private val recordableTypes: Set<AcquisitionDataType>,
    private val controllers: List<AcquisitionModuleController>,
    private val timeSource: TimeSource.WithComparableMarks,
    private val startRecordingEcg: suspend (CoroutineScope, FlowCollector<RecordedECGSdk>) -> Unit,
    private val startRecordingPpgPulse: suspend (CoroutineScope, FlowCollector<RecordedPPGSdk>) -> Unit,
    private val startRecordingPpgSpo2: suspend (CoroutineScope, FlowCollector<RecordedSPO2SDK>) -> Unit,
    private val startRecordingTemp: suspend (CoroutineScope, FlowCollector<RecordedTempSDK>) -> Unit,
    private val startRecordingCapno: suspend (CoroutineScope, FlowCollector<RecordedCapnoSDK>) -> Unit,
    private val startRecordingNibp: suspend (CoroutineScope, FlowCollector<RecordedNIBPSDK>) -> Unit,
    private val recordedTime: MutableStateFlow<Instant?>,
) :
    FlowCollector<AcquisitionPersistenceCommand> {
    /**
     * Runs once for each command the upstream flow emits, one at a time, so starts and stops are
     * handled strictly in arrival order.
     */
    override suspend fun emit(value: AcquisitionPersistenceCommand) {
        when (value) {
            AcquisitionPersistenceCommand.StartRecording -> {
                // A non-null job means recording is already running. A repeated StartRecording is
                // ignored and onStartRecording is not called again.
                if (saveForwardJob.element != null) return
                // The context is stored before the launch, so recordForwardData, which gets the
                // same Ref, sees the new session from its first read.
                context.element = onStartRecording()
                logger.d { "Starting recording. Types: $recordableTypes  Controllers: $controllers" }
                // The job is kept in the shared Ref so a later StopRecording can find and stop it.
                saveForwardJob.element = scope.launch {
                    recordForwardData(
                        recordableTypes = recordableTypes,
                        timeSource = timeSource,
                        controllers = controllers,
                        startRecordingEcg = startRecordingEcg,
                        context = context,
                        startRecordingPpgPulse = startRecordingPpgPulse,
                        startRecordingPpgSpo2 = startRecordingPpgSpo2,
                        startRecordingTemp = startRecordingTemp,
                        startRecordingCapno = startRecordingCapno,
                        startRecordingNibp = startRecordingNibp,
                        recordedTimeFlow = recordedTime,
                        logger = logger
                    )
                }
                // The state changes as soon as launch returns, before the job has recorded any
                // data.
                recordingState.update { RecordingState.RECORDING_FORWARD }
            }

            // SaveBack and Finish are accepted here but change no job or state.
            AcquisitionPersistenceCommand.SaveBack -> {}
            AcquisitionPersistenceCommand.Finish -> {}
            AcquisitionPersistenceCommand.StopRecording -> {
                // Stopping may wait at most 3 seconds. After a timeout the code carries on as if
                // the stop had finished.
                withTimeoutOrNull(3.seconds) {
                    stopSaveForwardJob(saveForwardJob)
                }
                // The job reference is cleared even after a timeout, so the next StartRecording
                // launches a new job. The context Ref is left as it was.
                saveForwardJob.element = null
                recordingState.update { RecordingState.IDLE }
            }
        }
    }
}
