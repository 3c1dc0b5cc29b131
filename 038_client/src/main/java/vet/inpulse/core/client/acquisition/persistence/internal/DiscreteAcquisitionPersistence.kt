package vet.inpulse.core.client.acquisition.persistence.internal

import java.io.Closeable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.CapnoAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.core.acquisition.utils.coroutines.collectBatched
import vet.inpulse.core.acquisition.utils.coroutines.deltas
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.persistenceLogModule
import vet.inpulse.miroza.core.util.timeInterval

suspend fun <Context : Any> setupDiscreteAcquisitionPersistence(
    scope: CoroutineScope,
    recordId: Uuid,
    recordableTypes: Set<DiscreteAcquisitionPersistenceRecordableType>,
    controllers: List<AcquisitionControllerModule>,
    initialPersistedTime: Duration,
    startRecordingEcg: suspend Context.(EcgAcquisitionControllerModule) -> Unit,
    startRecordingPpgPulse: suspend Context.(PpgAcquisitionControllerModule) -> Unit,
    startRecordingPpgSpo2: suspend Context.(PpgAcquisitionControllerModule) -> Unit,
    startRecordingTemp: suspend Context.(TemperatureAcquisitionControllerModule) -> Unit,
    startRecordingNibp: suspend Context.(NibpAcquisitionControllerModule) -> Unit,
    startRecordingCapno: suspend Context.(CapnoAcquisitionControllerModule) -> Unit,
    onStartRecording: suspend () -> Context,
    onFinishRecording: suspend Context.() -> Unit,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
): AcquisitionPersistenceHandler {
    val logger = persistenceLogModule.getLogger("AcquisitionPersistence [$recordId]")
    // When the buffer is full, tryEmit-style sends drop the newest command rather than suspend. A
    // burst of more than ten pending commands can therefore lose a Finish.
    val recordCommands = MutableSharedFlow<AcquisitionPersistenceCommand>(
        extraBufferCapacity = 10, // capacity of the command flow
        onBufferOverflow = BufferOverflow.DROP_LATEST // latest commands should be dropped
    )
    val recordingState = MutableStateFlow(RecordingState.IDLE)
    val recordedTime = MutableStateFlow(initialPersistedTime)
    logger.v { "initialRecordedTime: $initialPersistedTime" }

    val ctrl = AcquisitionPersistenceHandlerImpl(
        recordingState.asStateFlow(),
        recordedTime.asStateFlow(),
        recordCommands,
    )

    // start watcher coroutine
    val readyChannel = Channel<Unit>()
    scope.launch {
        // specialised method of saving: external writer functions to maintain type specifying without breaking ctx
        var saveForwardJob: Job? = null
        var context: Context? = null

        recordCommands
            .onSubscription { readyChannel.send(Unit) }
            .takeWhile { it !is AcquisitionPersistenceCommand.Finish }
            .collect { command ->
                when (command) {
                    is AcquisitionPersistenceCommand.StartRecording -> {
                        // A second start while already recording is ignored. Only a stop clears
                        // the job, so a new start takes effect only after a stop.
                        if (saveForwardJob != null) return@collect
                        // The context is created once, on the first Start, and is reused after
                        // every stop. It stays null if a start never arrives, and then
                        // onFinishRecording is skipped.
                        val ctx = context ?: onStartRecording().also { context = it }
                        logger.v { "start recording" }
                        recordingState.update { RecordingState.RECORDING_FORWARD }
                        saveForwardJob = launch {
                            val startMark = timeSource.markNow()
                            val startTime = recordedTime.value
                            try {
                                recordableTypes.forEach { type ->
                                    when (type) {
                                        DiscreteAcquisitionPersistenceRecordableType.ECG_PULSE ->
                                            controllers.filterIsInstance<EcgAcquisitionControllerModule>()
                                                .forEach { launch { ctx.startRecordingEcg(it) } }
                                        // PPG_PULSE and SPO2 both select the same PPG
                                        // controllers. With both types enabled, each PPG
                                        // controller gets two writers.
                                        DiscreteAcquisitionPersistenceRecordableType.PPG_PULSE ->
                                            controllers.filterIsInstance<PpgAcquisitionControllerModule>()
                                                .forEach { launch { ctx.startRecordingPpgPulse(it) } }
                                        DiscreteAcquisitionPersistenceRecordableType.SPO2 ->
                                            controllers.filterIsInstance<PpgAcquisitionControllerModule>()
                                                .forEach { launch { ctx.startRecordingPpgSpo2(it) } }
                                        DiscreteAcquisitionPersistenceRecordableType.TEMPERATURE ->
                                            controllers.filterIsInstance<TemperatureAcquisitionControllerModule>()
                                                .forEach { launch { ctx.startRecordingTemp(it) } }
                                        DiscreteAcquisitionPersistenceRecordableType.CAPNO ->
                                            controllers.filterIsInstance<CapnoAcquisitionControllerModule>()
                                                .forEach { launch { ctx.startRecordingCapno(it) } }
                                        DiscreteAcquisitionPersistenceRecordableType.NIBP ->
                                            controllers.filterIsInstance<NibpAcquisitionControllerModule>()
                                                .forEach { launch { ctx.startRecordingNibp(it) } }
                                    }
                                }
                                // Keeps this job alive after the per-type writers are launched,
                                // adding the elapsed time to recordedTime every second. Writers are
                                // children of this job, so cancelling it stops every writer and
                                // waits for them before the finally runs.
                                MarkNowFlow(timeInterval(1.seconds, Duration.ZERO, timeSource), timeSource)
                                    .deltas()
                                    .collect(DeltaCollector(recordedTime, logger))
                            } finally {
                                // Runs on stop, finish and cancellation alike, so the time spent
                                // recording is always folded into recordedTime. Each start resumes
                                // from the stored value, so the total adds up across stops; for
                                // example 30s stored plus 12s elapsed leaves 42s.
                                recordedTime.value = startTime + startMark.elapsedNow()
                            }
                        }
                    }
                    is AcquisitionPersistenceCommand.StopRecording -> {
                        // Waits for the writers and the time update to finish before IDLE is
                        // published. Readers of the state then see a recordedTime that is up to
                        // date.
                        saveForwardJob?.cancelAndJoin()
                        saveForwardJob = null
                        recordingState.update { RecordingState.IDLE }
                    }
                    else -> Unit
                }
            }
        // Reached once Finish ends the flow. The job is stopped first so the writers are done
        // before onFinishRecording sees the context.
        saveForwardJob?.cancelAndJoin()
        context?.onFinishRecording()
        recordingState.update { RecordingState.IDLE }
    }
    // A shared flow has no replay, so commands emitted before the collector subscribes would be
    // lost. Returning only after the subscription is in place makes the handler usable right away.
    readyChannel.receive() // wait for flow start
    return ctrl
}


suspend fun <S, WRITER : Closeable> Flow<S>.collectBatchedAndSave(
    savePeriod: Duration,
    bufferSize: Int,
    initialDelay: Duration,
    getWriter: () -> WRITER,
    writeAction: suspend (WRITER, List<S>) -> Unit,
) {
    var writer: WRITER? = null
    try {
        // triggerOnBuffer and treatElementsAfterCancel are fixed here. Callers only pick the
        // period, the buffer size and the initial delay.
        collectBatched(
            savePeriod,
            bufferSize,
            initialDelay,
            triggerOnBuffer = true,
            treatElementsAfterCancel = false,
            action = { data ->
                if (data.isEmpty()) return@collectBatched
                writer = writer ?: getWriter()
                val w = writer ?: return@collectBatched
                withContext(NonCancellable + Dispatchers.IO) {
                    writeAction(w, data)
                }
            },
        )
    } finally {
        // Close must still run after cancellation, because a suspending call in a cancelled
        // coroutine would otherwise throw first. It is skipped when no writer was ever opened.
        withContext(NonCancellable) {
            writer?.close()
        }
    }
}
