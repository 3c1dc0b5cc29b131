package vet.inpulse.core.client.acquisition.persistence.internal

import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.persistenceLogModule

/**
 * Collects this flow into a channel of the given [capacity], produced in [scope].
 */
fun <T> Flow<T>.collectAsChannelBuffer(scope: CoroutineScope, capacity: Int): ReceiveChannel<T> =
    scope.produce(capacity = capacity) {
        this@collectAsChannelBuffer.collect { send(it) }
    }

/**
 * Returns the indices at which the sample id jumps by more than one, followed by the size of [samples].
 * A gap before the first sample is detected against [lastId] unless it is -1.
 */
fun <Sample> findGaps(
    samples: List<Sample>,
    getSampleId: (Sample) -> Int,
    lastId: Int = -1
): List<Int> {
    val gaps = ArrayList<Int>()
    var last = lastId
    samples.forEachIndexed { index, sample ->
        val id = getSampleId(sample)
        // A last value of -1 means there is no previous id. For example, ids 3, 4, 7 with lastId
        // -1 give [2, 3].
        if (last != -1 && id - last > 1) {
            gaps.add(index)
        }
        last = id
    }
    // The list size is always appended, so an empty input returns [0].
    gaps.add(samples.size)
    return gaps
}

/**
 * Configures a continuous acquisition persistence handler that continuously saves data from a stream of [StreamData] items.
 *
 * @param StreamData The type of incoming data elements.
 * @param Writer The type of writer that persists data.
 * @param Context The context needed to initialize/dispose of the writer.
 *
 * @param rawDataStream A Flow of [StreamData] items to be processed and persisted.
 * @param getWriter A suspend function that retrieves or creates a [Writer] for the given [Context].
 * @param writeAction A suspend function that writes a list of [StreamData] to a [Writer] using the given [Context].
 * @param getSampleId A function that extracts a unique sample ID from a [StreamData] item.
 * @param nominalSamplingRate The expected sampling rate of the data in Hz.
 * @param initialPersistedTime A function returning the initial time of recording that will have been persisted prior to starting this handler.
 * @param initContext A suspend function to initialize the context needed for recording.
 * @param disposeContext A suspend function to dispose of the context (e.g., to close files).
 * @param saveBackTime Duration representing the maximum amount of "past" data to retain.
 * @param saveForwardPeriod Duration representing the segment length in which data is persisted continuously.
 * @param minimumTimeToSave Duration representing the minimum time to save a recording.
 * @param forwardSaveUpdateDisplayInterval Interval at which the recorded time is refreshed while recording.
 * @param timeSource Used to measure real time with quick resolution. For most platforms this should be [TimeSource.Monotonic]. Using system clock based [TimeSource.WithComparableMarks] will cause errors if the user adjusts their clock during recording.
 * @param saveDispatcher The dispatcher from which write functions are called.
 *
 * @return An [AcquisitionPersistenceHandler] that allows controlling the recording state and observing persistence status.
 */
suspend fun <StreamData : Any, Writer : Closeable, Context> setupContinuousAcquisitionPersistence(
    rawDataStream: Flow<StreamData>,
    getWriter: suspend (Context) -> Writer,
    writeAction: suspend (Writer, Context, List<StreamData>) -> Unit,
    getSampleId: (StreamData) -> Int,
    nominalSamplingRate: Float,
    scope: CoroutineScope,
    initialPersistedTime: () -> Duration,
    initContext: suspend () -> Context,
    disposeContext: suspend (Context) -> Unit,
    saveBackTime: Duration = 10.seconds,
    saveForwardPeriod: Duration = 2.seconds,
    minimumTimeToSave: Duration = 5.seconds,
    forwardSaveUpdateDisplayInterval: Duration = 500.milliseconds,
    timeSource: TimeSource.WithComparableMarks = TimeSource.Monotonic,
    saveDispatcher: CoroutineDispatcher = Dispatchers.IO
): AcquisitionPersistenceHandler {
    val logger = persistenceLogModule.getLogger("NewPersistence")

    logger.t { "Initializing continuous persistence" }
    /// this flow is used for hot start and stop commands
    val commandsFlow =
        MutableSharedFlow<AcquisitionPersistenceCommand>(
            0,
            8,
            BufferOverflow.DROP_LATEST
        )

    val state = MutableStateFlow(RecordingState.IDLE)

    // This is a rendezvous channel, so the send in onStart completes only when this function
    // receives it.
    val readyChannel = Channel<Unit>()
    val initialTime = initialPersistedTime()
    val totalRecordedTime = MutableStateFlow(
        initialTime
    )
    // For example, 250 Hz and 5 s give 1250 samples. A fractional sample count is truncated.
    val minSamplesToRecord = (nominalSamplingRate * (minimumTimeToSave
        .inWholeMicroseconds / 1_000_000.0)).toInt()

    // For example, 250 Hz and a 2 s period give a chunk of 500 samples.
    val maxSamplesChunk = (nominalSamplingRate * (saveForwardPeriod
        .inWholeMicroseconds / 1_000_000.0)).toInt()

    val handler =
        AcquisitionPersistenceHandlerImpl(
            recordingState = state,
            totalRecordedTime = totalRecordedTime,
            recordCommandsStream = commandsFlow
        )

    var context: Context? = null
    var currentWriter: Writer? = null
    var lastSavedId: Int = -1

    // initialize this persistence handler and continuously receive from the flow until a closing value is returned
    scope.launch {
        logger.t { "Starting Job" }
        try {
            // The buffer holds up to the minimum number of samples for a new recording. It is
            // produced in this job's scope, so it is cancelled along with the job.
            val stream = rawDataStream.collectAsChannelBuffer(this, minSamplesToRecord)

            var updateTimeJob:Job? = null

            // This is the number of samples kept from before START; 250 Hz over 10 s keeps 2500.
            val recordBackBufferSize = (nominalSamplingRate * (saveBackTime
                .inWholeMicroseconds / 1_000_000.0)).toInt()
            logger.t {
                "recordBackBufferSize: $recordBackBufferSize " +
                        "  maxSamplesChunk: $maxSamplesChunk " +
                        "  minSamplesToRecord: $minSamplesToRecord"
            }

            // This replay buffer keeps only the most recent saveBackTime worth of samples.
            // DROP_OLDEST means emit never suspends here.
            val saveBackBuffer = MutableSharedFlow<StreamData> (
                replay = recordBackBufferSize,
                onBufferOverflow = BufferOverflow.DROP_OLDEST
            )

            val saveForwardBuffer = ArrayList<StreamData>(maxSamplesChunk)
            var totalSavedSamples = 0
            var savedDuration = Duration.ZERO

            // the caller is released once the commands flow is being collected
            val commands = commandsFlow.onSubscription {
                logger.t { "Listening for commands" }
                readyChannel.send(Unit)
            }.collectAsChannelBuffer(this, 8)

            fun updateSavedSamples(numSamples: Int) {
                totalSavedSamples += numSamples
                // The sample count is converted to milliseconds and rounded. For example, 1250
                // samples at 250 Hz give 5000 ms.
                val timeToAdd = (1000.0 * totalSavedSamples / nominalSamplingRate).roundToInt().milliseconds
                savedDuration += timeToAdd
                totalRecordedTime.update {
                    initialTime + timeToAdd
                }
            }

            // helper function to fill the context if it is null
            suspend fun getOrCreateContext(): Context {
                if (context == null) {
                    logger.t { "initializing context" }
                    context = initContext()
                }
                // The cast is unchecked because Context may itself be a nullable type.
                @Suppress("UNCHECKED_CAST")
                return context as Context
            }

            suspend fun appendToPreviousWaveform(data: List<StreamData>) {
                withContext(saveDispatcher) {
                    val ctx = getOrCreateContext()
                    logger.d {  "append data. numSamples: ${data.size}" }
                    // This write reuses the writer created by the last new waveform, so append is
                    // only chosen after a write has set lastSavedId.
                    writeAction(currentWriter!!, ctx, data)
                    // This id decides whether the next segment appends or starts a new file.
                    lastSavedId = getSampleId(data.last())
                }
                updateSavedSamples(data.size)
            }

            suspend fun createAndSaveNewWaveform(data: List<StreamData>) {
                withContext(saveDispatcher) {
                    val ctx = getOrCreateContext()
                    logger.t { "create writer" }
                    currentWriter = getWriter(ctx)
                    logger.d { "write data. numSamples: ${data.size}" }
                    writeAction(currentWriter, ctx, data)
                    lastSavedId = getSampleId(data.last())
                }
                updateSavedSamples(data.size)
            }

            suspend fun saveOrAppend(data: List<StreamData>): Boolean {
                var saved = false
                if (data.isEmpty()) {
                    return false
                }
                // Passing lastSavedId makes a jump from the previously written sample show up as a
                // gap at index 0.
                val gaps = findGaps(data, getSampleId, lastSavedId)
                var firstIndex = 0
                for (g in gaps) {
                    // A gap at index 0 would give an empty sublist. The start of the batch is
                    // judged against lastSavedId below instead.
                    if (g == 0) {
                        continue
                    }
                    val toSave = data.subList(firstIndex, g)
                    val firstIdToSave = getSampleId(toSave.first())
                    // A segment continues the current file only when its first id follows the last
                    // id written. A repeated or lower id also counts as continuing.
                    val append = lastSavedId != -1 && firstIdToSave - lastSavedId <= 1
                    logger.t { "append: $append   lastSavedId: $lastSavedId   firstIdToSave: $firstIdToSave"  }
                    if (append) {
                        // if the new samples are coming after the last sample saved, simply append to file
                        // otherwise create a new file.
                        appendToPreviousWaveform(toSave)
                        saved = true
                    } else if (toSave.size >= minSamplesToRecord) {
                        createAndSaveNewWaveform(toSave)
                        saved = true
                    } else {
                        logger.d  { "Not enough samples to append to waveform.   dataToSave: ${toSave.size}     minSamplesToRecord: $minSamplesToRecord" }
                    }
                    // The next segment starts where this gap was found, so the last entry, the
                    // list size, closes the final segment.
                    firstIndex = g
                }
                return saved
            }



            while(
                //select is resolved with whichever happens first when either a stop command is received or data exist
                select {
                    stream.onReceiveCatching received@{ result ->
                        val sample = result.getOrNull() ?: run {
                            // The raw stream has ended, so the buffered samples are saved and the
                            // loop ends.
                            updateTimeJob?.cancel()
                            updateTimeJob = null
                            saveOrAppend(saveForwardBuffer.toList())
                            saveForwardBuffer.clear()
                            state.value = RecordingState.IDLE
                            return@received false
                        }
                        saveBackBuffer.emit(sample)
                        if (state.value == RecordingState.RECORDING_FORWARD) {
                            saveForwardBuffer.add(sample)
                            if (saveForwardBuffer.size >= maxSamplesChunk) {
                                // A copy is passed because the buffer is trimmed after the write.
                                // Samples after the last gap that were not written yet are kept,
                                // so they can still grow to the minimum length.
                                saveOrAppend(saveForwardBuffer.toList())
                                if (lastSavedId == getSampleId(saveForwardBuffer.last())) {
                                    saveForwardBuffer.clear()
                                } else {
                                    val lastGap = findGaps(saveForwardBuffer, getSampleId).dropLast(1).lastOrNull() ?: 0
                                    saveForwardBuffer.subList(0, lastGap).clear()
                                }
                            }
                        }
                        // Returning true keeps the loop running; only Finish returns false.
                        true
                    }

                    commands.onReceive { command ->
                        logger.d { "Received command: $command" }
                        when (command) {
                            AcquisitionPersistenceCommand.StartRecording -> {
                                state.value = RecordingState.RECORDING_FORWARD
                                updateTimeJob?.cancel()
                                // This ticks the displayed time in real time while recording,
                                // between chunk writes.
                                updateTimeJob = scope.launch {
                                    var mark = timeSource.markNow()
                                    while (true) {
                                        delay(forwardSaveUpdateDisplayInterval)
                                        val now = timeSource.markNow()
                                        totalRecordedTime.update { it + (now - mark) }
                                        mark = now
                                    }
                                }
                                // samples kept from before the start are saved with the recording
                                saveForwardBuffer.addAll(saveBackBuffer.replayCache)
                                saveBackBuffer.resetReplayCache()
                                true
                            }
                            AcquisitionPersistenceCommand.StopRecording -> {
                                updateTimeJob?.cancel()
                                updateTimeJob = null
                                saveOrAppend(saveForwardBuffer.toList())
                                saveForwardBuffer.clear()
                                saveBackBuffer.resetReplayCache()
                                state.value = RecordingState.IDLE
                                // The handler stays ready, so a later start records again.
                                true
                            }
                            AcquisitionPersistenceCommand.SaveBack -> {
                                // The samples kept from before now are saved on their own, as a
                                // recording that ends at this moment.
                                state.value = RecordingState.RECORDING_BACKWARD
                                saveOrAppend(saveBackBuffer.replayCache.toList())
                                saveBackBuffer.resetReplayCache()
                                state.value = RecordingState.IDLE
                                true
                            }
                            AcquisitionPersistenceCommand.Finish -> {
                                updateTimeJob?.cancel()
                                updateTimeJob = null
                                saveOrAppend(saveForwardBuffer.toList())
                                saveForwardBuffer.clear()
                                state.value = RecordingState.IDLE
                                // Returning false ends the loop after the remaining buffered
                                // samples have been saved. The context is then disposed below.
                                false
                            }
                        }
                    }
                }
            ) {

            }
        } catch (e: CancellationException) {
            // if this handler is interrupted when writing to a file, make sure the context is disposed.
            context?.let {
                logger.t { "Disposing context: $it" }
                disposeContext(it)
            }
            // The context is disposed and the exception is then rethrown, so cancellation still
            // propagates to the scope.
            throw e
        } catch (e: Throwable) {
            context?.let {
                logger.t { "Disposing context: $it" }
                disposeContext(it)
            }
            // Any other failure also disposes the context before propagating.
            throw e
        }
        context?.let {
            logger.t { "Disposing context: $it" }
            disposeContext(it)
        }
    }

    logger.v { "waiting for ready channel" }
    // This suspends until the commands flow is being collected, so that commands sent after return
    // are not lost.
    readyChannel.receive()
    logger.d { "Returning persistence handler" }
    return handler

}

suspend fun <StreamData> List<StreamData>.splitOnGap(
    getSampleId: (StreamData) -> Int
): List<List<StreamData>> =
    ArrayList<List<StreamData>>().apply {
        this@splitOnGap.asFlow().windowOnSampleGap(
            getSampleId
        )
            .collect { add(it.toList()) }
    }

private fun <StreamData> Flow<StreamData>.windowOnSampleGap(
    getSampleId: (StreamData) -> Int
): Flow<Flow<StreamData>> =
    channelFlow {
        var currentChannel: Channel<StreamData>? = null

        // The first window is sent before any sample is collected, so an empty input still yields
        // one empty window.
        Channel<StreamData>().also {
            send(it.consumeAsFlow())
            currentChannel = it
        }

        var previous: StreamData? = null

        // a new window is started whenever the sample id jumps by more than one
        this@windowOnSampleGap.collect { sample ->
            val last = previous
            // Only a forward jump of more than one opens a new window. Repeated or decreasing ids
            // stay in the current one.
            if (last != null && getSampleId(sample) - getSampleId(last) > 1) {
                // Closing the channel completes the previous window's flow for its consumer.
                currentChannel?.close()
                Channel<StreamData>().also {
                    send(it.consumeAsFlow())
                    currentChannel = it
                }
            }
            currentChannel!!.send(sample)
            previous = sample
        }

        // The final window is closed so its flow completes and collection can finish.
        currentChannel?.close()
    }
