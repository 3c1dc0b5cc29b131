/*
 * Handles acquisition persistence commands using a shared recording state of IDLE,
 * RECORDING_FORWARD or RECORDING_BACKWARD. StartRecording moves the state from IDLE to forward
 * recording and launches the recording-time updater. StopRecording and Finish flush the forward
 * buffer through saveOrAppend and then return to IDLE. SaveBack flushes the back buffer's replay
 * cache and shows RECORDING_BACKWARD while it runs. Each save uses the same saveOrAppend arguments
 * except for the frame queue, and results reach the caller through the Ref boxes and state flows
 * passed in.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlin.time.Duration
import kotlin.time.TimeSource
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.shared.log.LoggerInterface

/**
 * The Ref parameters are mutable boxes owned by the caller. This handler and saveOrAppend read and
 * replace their element, so the current writer, last saved id, context and saved duration persist
 * across invocations and are visible to the caller.
 */
internal class ContinuousAcquisitionCommandHandler<Data, Frame, ID>(
    private val logger: LoggerInterface,
    private val state: MutableStateFlow<RecordingState>,
    private val scope: CoroutineScope,
    private val saveBackBuffer: MutableSharedFlow<Frame>,
    private val updateTimeJob: Ref.ObjectRef<Job?>,
    private val saveForwardBuffer: ArrayList<Frame>,
    private val totalRecordedTime: MutableStateFlow<Duration>,
    private val timeSource: TimeSource.WithComparableMarks,
    private val forwardSaveUpdateDisplayInterval: Long,
    private val getSampleId: Data?.() -> ID,
    private val lastSavedId: Ref.IntRef,
    private val minSamplesToRecord: Int,
    private val saveDispatcher: CoroutineDispatcher,
    private val writeAction: (
        context: SynchronizedBufferedWriter,
        data: Frame,
        samplingRate: Float,
        lastSavedId: Int,
    ) -> Int?,
    private val currentWriter: Ref.ObjectRef<SynchronizedBufferedWriter?>,
    private val context: Ref.ObjectRef<Any>,
    private val initContext: Data?.() -> Any,
    private val totalSavedSamples: Ref.IntRef,
    private val nominalSamplingRate: Float,
    private val savedDuration: Ref.ObjectRef<Duration>,
    private val initialTime: Duration,
    private val getWriter: (
        context: Any,
        duration: Duration,
    ) -> SynchronizedBufferedWriter?,
) {
    /**
     * Returns false only for Finish. Every other branch returns true, including commands that are
     * ignored because the state does not allow them.
     */
    suspend operator fun invoke(command: AcquisitionPersistenceCommand): Boolean {
        logger.d { "Received command: $command" }
        when (command) {
            AcquisitionPersistenceCommand.Finish -> {
                // Pending forward frames are flushed only while recording forward. The save result
                // is not checked, and the state becomes IDLE either way.
                if (state.value == RecordingState.RECORDING_FORWARD) {
                    saveOrAppend(
                        getSampleId = getSampleId,
                        lastSavedId = lastSavedId,
                        logger = logger,
                        minSamplesToRecord = minSamplesToRecord,
                        saveDispatcher = saveDispatcher,
                        writeAction = writeAction,
                        currentWriter = currentWriter,
                        context = context,
                        initContext = initContext,
                        totalSavedSamples = totalSavedSamples,
                        nominalSamplingRate = nominalSamplingRate,
                        savedDuration = savedDuration,
                        totalRecordedTime = totalRecordedTime,
                        initialTime = initialTime,
                        getWriter = getWriter,
                        savedQueue = saveForwardBuffer,
                    )
                }
                state.update { RecordingState.IDLE }
                return false
            }

            AcquisitionPersistenceCommand.StartRecording -> {
                // Only IDLE can start a recording, so a repeated StartRecording, or one arriving
                // while the state is RECORDING_BACKWARD, changes nothing.
                if (state.value == RecordingState.IDLE) {
                    state.update { RecordingState.RECORDING_FORWARD }
                    // The timer is launched in the handler's scope rather than run inline, so
                    // invoke returns without waiting for it. The timer receives the same
                    // updateTimeJob box that StopRecording cancels.
                    scope.launch {
                        // Start updating total recorded time
                        updateRecordingTime(
                            timeSource = timeSource,
                            updateTimeJob = updateTimeJob,
                            forwardSaveUpdateDisplayInterval = forwardSaveUpdateDisplayInterval,
                            totalRecordedTime = totalRecordedTime
                        )
                    }
                }
                return true
            }

            AcquisitionPersistenceCommand.StopRecording -> {
                // Stopping outside forward recording does nothing but still reports true.
                if (state.value != RecordingState.RECORDING_FORWARD) {
                    return true
                }
                // The timer is cancelled before the save starts, so it is already asked to stop
                // before totalRecordedTime may be reset below.
                updateTimeJob.element?.cancel()

                val saved = saveOrAppend(
                    getSampleId = getSampleId,
                    lastSavedId = lastSavedId,
                    logger = logger,
                    minSamplesToRecord = minSamplesToRecord,
                    saveDispatcher = saveDispatcher,
                    writeAction = writeAction,
                    currentWriter = currentWriter,
                    context = context,
                    initContext = initContext,
                    totalSavedSamples = totalSavedSamples,
                    nominalSamplingRate = nominalSamplingRate,
                    savedDuration = savedDuration,
                    totalRecordedTime = totalRecordedTime,
                    initialTime = initialTime,
                    getWriter = getWriter,
                    savedQueue = saveForwardBuffer,
                )
                // On failure, totalRecordedTime is rolled back to the initial time plus the saved
                // duration. For example, an initialTime of 10 s plus a savedDuration of 25 s gives
                // 35 s, which drops the time counted for the unsaved take.
                if (saved) {
                    // Clear the back buffer once its data has been saved
                    saveBackBuffer.resetReplayCache()
                } else {
                    // Set totalRecordedTime to the initial time plus the saved duration
                    totalRecordedTime.update { initialTime + savedDuration.element }
                }
                // The forward buffer is emptied whether or not the save succeeded, so frames from
                // a failed save are not carried into the next recording.
                saveForwardBuffer.clear()
                state.update { RecordingState.IDLE }
                return true
            }

            AcquisitionPersistenceCommand.SaveBack -> {
                // RECORDING_BACKWARD is set for the whole save so observers see the backward save
                // in progress until it returns to the state it had before.
                val previousState = state.value
                state.update { RecordingState.RECORDING_BACKWARD }
                // The queue passed in is the back buffer's replay cache, meaning the frames it
                // currently retains.
                val allSucceeded = saveOrAppend(
                    getSampleId = getSampleId,
                    lastSavedId = lastSavedId,
                    logger = logger,
                    minSamplesToRecord = minSamplesToRecord,
                    saveDispatcher = saveDispatcher,
                    writeAction = writeAction,
                    currentWriter = currentWriter,
                    context = context,
                    initContext = initContext,
                    totalSavedSamples = totalSavedSamples,
                    nominalSamplingRate = nominalSamplingRate,
                    savedDuration = savedDuration,
                    totalRecordedTime = totalRecordedTime,
                    initialTime = initialTime,
                    getWriter = getWriter,
                    savedQueue = saveBackBuffer.replayCache
                )
                // When saveOrAppend returns false, the replay cache is kept, so a later SaveBack
                // receives those frames again.
                if (allSucceeded) {
                    // Clear the back buffer once its data has been saved
                    saveBackBuffer.resetReplayCache()
                }
                state.update { previousState }
                return true
            }
        }
    }
}
